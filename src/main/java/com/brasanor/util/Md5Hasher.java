/*
 * Checks a string against an expected MD5 hex digest by hashing its default-charset bytes and
 * formatting the 16-byte result as 32 lowercase hex characters.
 */
package com.brasanor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class Md5Hasher {

	public static boolean checkMd5(String md5, String input) {
		String calculatedDigest = null;
		try {
			calculatedDigest = toHex(md5Digest(input.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The comparison is exact and case-sensitive, so an uppercase expected digest never
		// matches; a failed digest leaves null and yields false.
		if (md5.equals(calculatedDigest)) {
			return true;
		}
		return false;
	}

	public static byte[] md5Digest(byte[] input) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(input);
		byte messageDigest[] = digest.digest();
		return messageDigest;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hexBuf = new StringBuilder(2 * bytes.length);
		Formatter formatter = new Formatter(hexBuf);
		for (byte b : bytes) {
			// Formatter prints a negative byte as its unsigned value, so -1 comes out as "ff".
			formatter.format("%02x", b);
		}
		formatter.close();
		return hexBuf.toString();
	}
}
