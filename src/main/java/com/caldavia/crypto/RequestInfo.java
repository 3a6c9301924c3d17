/*
 * Plain holder of request fields, read and written directly within the package.
 */
package com.caldavia.crypto;

class RequestInfo {
	String url;
	String method;
	String path;
	String query;
	String contentType;
	int status;
	String header;
	String body;
	int timeout;
	int retries;
	int port;
	int flags;
	byte[] data;
}
