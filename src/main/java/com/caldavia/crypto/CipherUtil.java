/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, and hashes strings
 * with SHA-256. The token overloads pass the token as both of the first two Pbkdf2Generator
 * arguments, then read a 32-byte key and a 16-byte IV from it, so the same token always rebuilds
 * the same pair. The other overloads take the IV and key directly, with the data last. Each call
 * builds its own Cipher, so no state is shared.
 */
package com.caldavia.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

	/**
	 * Hashes the UTF-8 bytes of val and returns the 32-byte digest; a null val throws
	 * NullPointerException.
	 */
	public static byte[] sha256( String val) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance( "SHA-256");
		sha256.update( val.getBytes( StandardCharsets.UTF_8));
		return sha256.digest();
	}
	/**
	 * Encrypt the data and return the resulting ciphertext.
	 */
	public static byte[] encrypt( byte[] data, byte[] token) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException {
		//derive the encryption key
		Pbkdf2Generator derived = new Pbkdf2Generator( token, token, 1000);
		// The key is read before the IV, and decrypt reads them in the same order; swapping the
		// order on either side gives a different key and IV. A 32-byte key selects AES-256.
		byte[] ek = derived.nextBytes( 32);
		byte[] iv = derived.nextBytes( 16);
	    SecretKeySpec keySpec = new SecretKeySpec( ek, "AES");
	    IvParameterSpec ivSpec = new IvParameterSpec( iv);
	    // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data become 32 and 16 bytes
	    // become 32.
	    Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding");
		cipher.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	    return cipher.doFinal( data);        
	}
	/**
	 * ek must be 16, 24 or 32 bytes and iv 16 bytes, or init throws.
	 */
	public static byte[] encrypt( byte[] iv, byte[] ek, byte[] data) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec( iv);
	    SecretKeySpec keySpec = new SecretKeySpec( ek, "AES");
	    Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding");
		cipher.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	    return cipher.doFinal( data);        
	}
	
	public static byte[] decrypt( byte[] ciphered, byte[] token) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException {
		//derive the encryption key
		Pbkdf2Generator derived = new Pbkdf2Generator( token, token, 1000);
		// This must match the derivation in encrypt exactly, or doFinal fails, typically with
		// BadPaddingException.
		byte[] ek = derived.nextBytes( 32);
		byte[] iv = derived.nextBytes( 16);		
	    SecretKeySpec keySpec = new SecretKeySpec( ek, "AES");
	    IvParameterSpec ivSpec = new IvParameterSpec( iv);
	    Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding");
		cipher.init( Cipher.DECRYPT_MODE, keySpec, ivSpec);
	    // ciphered must be a non-zero multiple of 16 bytes long, or this throws
	    // IllegalBlockSizeException.
	    return cipher.doFinal( ciphered);        
	}
	
	public static byte[] decrypt( byte[] iv, byte[] ek, byte[] ciphered) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec( iv);
	    SecretKeySpec keySpec = new SecretKeySpec( ek, "AES");
	    Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding");
		cipher.init( Cipher.DECRYPT_MODE, keySpec, ivSpec);
	    return cipher.doFinal( ciphered);        
	}
}
