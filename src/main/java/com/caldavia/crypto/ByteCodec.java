/*
 * Static helpers for byte arrays, hex text and big-endian numbers, plus thin wrappers over JCA
 * digests, HMAC-SHA1 and triple DES. Hex decoding always ends in hexToBytes(char[]), which the
 * String and padded variants feed. The cipher wrappers print failures and return null, while
 * hmacSha1 rethrows them unchecked.
 */
package com.caldavia.crypto;

import android.annotation.SuppressLint;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ByteCodec {
    /**
     * Big-endian: array[0] takes bits 56 to 63, so 258 becomes 00 00 00 00 00 00 01 02.
     */
    static byte[] longToBytes(long value) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[7 - i] = (byte) ((value >> (8 * i)) & 255);
        }
        return array;
    }

    public static byte[] hexToBytes(String hexAsString) {
        return hexToBytes(hexAsString.toCharArray());
    }

    /**
     * Output length is the larger of blockSize and half the hex length: "abc" with blockSize 2 is
     * padded to "0abc", giving {0x0a, 0xbc}.
     */
    static byte[] hexToBytesPadded(String hexAsString, int blockSize) {
        int byteSize = (hexAsString.length() / 2 > blockSize ? hexAsString.length() / 2 : blockSize);
        return hexToBytes(padLeftZeros(hexAsString, byteSize * 2));
    }

    /**
     * The first pass sums the lengths to size the result, and the second copies each array in list
     * order; an empty list gives an empty array.
     */
    static byte[] concatBytes(ArrayList<byte[]> byteArrays) {
        int length = 0;
        int i;
        for (i = 0; i < byteArrays.size(); i++) {
            length += byteArrays.get(i).length;
        }
        byte[] result = new byte[length];
        int index = 0;
        for (i = 0; i < byteArrays.size(); i++) {
            for (byte b : byteArrays.get(i)) {
                result[index] = b;
                index++;
            }
        }
        return result;
    }

    /**
     * Walking back from the end, the first nonzero byte sets i to its index plus one, which is the
     * kept length; for {1, 2, 0, 0} that is 2.
     */
    static byte[] trimTrailingZeros(byte[] bytes) {
        int i;
        for (i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] != 0) {
                i++;
                break;
            }
        }
        // All bytes were zero
        if (i < 0) {
            i = 0;
        }

        byte[] trimmed = new byte[i];
        System.arraycopy(bytes, 0, trimmed, 0, i);
        return trimmed;
    }

    /**
     * Copies the input right-aligned with zeros in front, so {5} at size 3 gives {0, 0, 5}; a size
     * below the input length is raised to it, so nothing is cut.
     */
    static byte[] leftPad(byte[] bytes, int size) {
        if (size < bytes.length) {
            size = bytes.length;
        }
        byte[] newBytes = new byte[size];

        for (int i = 0; i < size; i++) {
            if (i >= size - bytes.length) {
                newBytes[i] = bytes[i - (size - bytes.length)];
            } else {
                newBytes[i] = 0;
            }
        }
        return newBytes;
    }

    /**
     * Reads length bytes from start; positions past the source end stay zero, so {1, 2, 3} with
     * start 2 and length 3 gives {3, 0, 0}.
     */
    static byte[] copyRange(byte[] bytes, int start, int length) {
        byte[] newBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            if ((i + start) < bytes.length) {
                newBytes[i] = bytes[i + start];
            }
        }
        return newBytes;
    }

    /**
     * Any exception from the cipher is printed and turned into null, so callers must check the
     * result.
     */
    static byte[] decrypt3Des(byte[] input, byte[] key) {
        byte[] decrypted;
        TripleDesCipher enc = new TripleDesCipher();
        try {
            decrypted = enc.decrypt(input, key);
        } catch (Exception e) {
            e.printStackTrace();
            decrypted = null;
        }
        return decrypted;
    }

    static byte[] copyInto(byte[] from, byte[] to, int length) {
        for (int i = 0; i < length; i++) {
            if (i < from.length && i < to.length) {
                to[i] = from[to.length + i];
            }
        }
        return to;
    }

    /**
     * Each character pair makes one byte, high nibble first, so "1f" gives 0x1f; an odd trailing
     * character is ignored.
     */
    public static byte[] hexToBytes(char[] hexAsCharArray) {
        byte[] bArray = new byte[hexAsCharArray.length / 2];
        for (int i = 0; i < bArray.length; i++) {
            int firstIndex = i * 2;
            int secondIndex = firstIndex + 1;
            bArray[i] = (byte) (Character.digit(hexAsCharArray[firstIndex], 16) << 4 | Character.digit(hexAsCharArray[secondIndex], 16));
        }
        return bArray;
    }

    static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    // Hex of the UTF-8 text; a null text (no hardware serial) encodes as ""
    public static String encodeText(String text) {
        return text == null ? "" : toHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 text, 64 characters long.
     */
    public static String sha256Hex(String original) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return bytesToHex(sha.digest(original.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Formatting zero at a zero-filled width builds the padding, so a padding of 3 yields "000";
     * input already long enough is returned as is.
     */
    @SuppressLint("DefaultLocale")
    static String padLeftZeros(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();

        int padding = length - inputString.length();
        if (padding > 0) {
            sb.append(String.format("%0" + padding + "d", 0));
        }
        sb.append(inputString);

        return sb.toString();
    }

    /**
     * Mirror of leftPad, with the zeros after the input.
     */
    static byte[] padRight(byte[] bytes, int size) {
        if (size < bytes.length) {
            size = bytes.length;
        }
        byte[] newBytes = new byte[size];
        for (int i = 0; i < size; i++) {
            if (i < bytes.length) {
                newBytes[i] = bytes[i];
            } else {
                newBytes[i] = 0;
            }
        }
        return newBytes;
    }

    /**
     * Fails like decrypt3Des: the exception is printed and null returned.
     */
    static byte[] encrypt3Des(byte[] input, byte[] key) {
        byte[] encrypted;
        TripleDesCipher enc = new TripleDesCipher();
        try {
            encrypted = enc.encrypt(input, key);
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }
        return encrypted;
    }

    public static byte[] sha256(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data);
        return md.digest();
    }

    /**
     * Returns the 20-byte tag; unlike the 3DES wrappers, setup failures escape as RuntimeException
     * rather than null.
     */
    static byte[] hmacSha1(byte[] data, byte[] key) {
        byte[] hmac;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            hmac = mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        return hmac;
    }

    /**
     * The JCA name "SHA" selects SHA-1, so the digest is 20 bytes.
     */
    static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(data);
        return md.digest();
    }

    /**
     * Formatter prints a byte argument as its unsigned value under %02x, so -1 becomes "ff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * Left padding reads a short array as low-order bytes, so {1, 2} gives 258; each byte is
     * masked with 0xFF to stop sign extension.
     */
    static long bytesToLong(byte[] padded) {
        byte[] bytes = leftPad(padded, 8);

        return (
                ((long) bytes[0] & 0xFF) << 56 |
                        ((long) bytes[1] & 0xFF) << 48 |
                        ((long) bytes[2] & 0xFF) << 40 |
                        ((long) bytes[3] & 0xFF) << 32 |
                        ((long) bytes[4] & 0xFF) << 24 |
                        ((long) bytes[5] & 0xFF) << 16 |
                        ((long) bytes[6] & 0xFF) << 8 |
                        ((long) bytes[7] & 0xFF)
        );
    }

    /**
     * Integer.toString gives a single digit below 0x10, so a zero is prepended: 0x0a becomes "0a".
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte aHash : hash) {
            String hex = Integer.toString(0xff & aHash, 16);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
