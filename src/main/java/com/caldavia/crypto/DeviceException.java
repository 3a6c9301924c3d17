/*
 * Checked exception for this package, created from an integer error code.
 */
package com.caldavia.crypto;

class DeviceException extends Exception {
    DeviceException(int errorCode) {
    }
}
