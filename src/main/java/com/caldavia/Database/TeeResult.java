/*
 * Holds an operation's status code, "0000" on success, and an optional returned value.
 */
package com.caldavia.Database;

public class TeeResult {
    public String value;
    public String code;

}
