/*
 * Converts full-width ASCII forms to half-width by subtracting 0xFEE0 (U+FF21 becomes 'A'), and
 * turns the ideographic space into a plain space; str must be non-null.
 */
package com.brasanor.util;

public class FullWidthConverter {

	public static String toHalfWidth(String str) {
        char src[] = str.toCharArray();
		for (char c:src) {
			str = str.replaceAll("　", " ");
			if (c >= 0xFF01 && c <= 0xFF5E) {
				str = str.replace(c, (char) (c - 0xFEE0));
			}
		}
		return str;
	}
}
