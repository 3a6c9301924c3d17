/*
 * Encrypts and decrypts with triple DES in ECB mode without padding, building a fresh key spec and
 * Cipher on every call.
 */
package com.caldavia.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple wrapper class for 3DES encryption and decryption methods
 */
class TripleDesCipher {
    /**
     * With NoPadding the input length must be a multiple of the 8-byte block, or doFinal throws
     * IllegalBlockSizeException; output length equals input length.
     */
    private static String transformation = "DESEDE/ECB/NoPadding";

    byte[] encrypt(byte[] input, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The raw key bytes go to the cipher as a DESede key; a length it does not accept makes
        // init throw InvalidKeyException.
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return cipher.doFinal(input);
    }

    byte[] decrypt(byte[] message, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(message);
    }

}
