/*
 * Plain package-private holder of session fields with no behaviour.
 */
package com.caldavia.crypto;

class SessionData {
	String name;
    String token;
    String host;
    String user;
    String label;
    int version;
    int length;
    byte[] payload;
}
