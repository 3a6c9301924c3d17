package com.caldavia.crypto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class TokenEncoder {

	// a digit of 0 selects the whole string, any other digit the character at that index
	private String selectChar(char index, String cipherChars){
		int idx = index -'0';
		if( idx==0)
			return cipherChars;
		return String.valueOf( cipherChars.charAt( idx));
	}

	static String randomDigits( String digitString){
		int digitCount = 10;
		if( digitString.length()<=digitCount)
			digitCount = digitString.length();
		StringBuilder rnd = new StringBuilder();
		for( int k = 0; k < 3; k++)
			rnd.append( (int)(Math.random()*digitCount));
		if( rnd.length()==0)
			return "000";
		return rnd.toString();
	}

	/**
	 * Build a 24-byte token from the first 3 digits of the token id string. Each digit selects a character of cipherChars.
	 */
	byte[] buildKey( String tkn, String cipherChars){
		char[] tknChars = tkn.toCharArray();
		try {
			List<String> strings = new ArrayList<>();
			strings.add( ByteCodec.toHexString( selectChar( tknChars[0], cipherChars).getBytes( StandardCharsets.US_ASCII)));
			strings.add( ByteCodec.toHexString( selectChar( tknChars[1], cipherChars).getBytes( StandardCharsets.US_ASCII)));
			strings.add( ByteCodec.toHexString( selectChar( tknChars[2], cipherChars).getBytes( StandardCharsets.US_ASCII)));
			String tokenString = String.join( "", strings);
			return ByteCodec.copyRange( ByteCodec.hexToBytes( tokenString), 0, 6*4);

		} catch( Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
