/*
 * Stands in for the bank's side of the CaldaVia cryptography (what the real transaction server computes):
 * the device's perso data (DATA1) under the key K0 that the server builds from DeviceData, the one-time
 * codes (sign-up token and transaction code) checked against the bank's clock, and the AES envelope of
 * TxnList / TxnData / DeviceName. Written with javax.crypto only, from the layout that the SDK's
 * DeviceIdentity / KtbApi use; nothing of the app is called.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BankCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private BankCrypto() {
    }

    /** One device's personalisation: what the bank keeps and what DATA1 carries to the device. */
    static final class Perso {
        final byte[] secret;      // the 20-byte HMAC-SHA1 key
        final byte[] extra;       // the 4 bytes after it in the url field
        final String method;      // 28 ASCII characters, "SHA1-N" gives N code digits
        final String clientKey;   // 16 ASCII characters; its last 6 are the ESN
        final int timeStep;       // seconds
        final int digits;
        final long created;

        Perso(byte[] secret, byte[] extra, String method, String clientKey, int timeStep, int digits, long created) {
            this.secret = secret;
            this.extra = extra;
            this.method = method;
            this.clientKey = clientKey;
            this.timeStep = timeStep;
            this.digits = digits;
            this.created = created;
        }

        String esn() {
            return clientKey.substring(clientKey.length() - 6);
        }
    }

    /** A fresh perso: random secret and client key, a suite of `digits` digits at `timeStep` seconds. */
    static Perso newPerso(int timeStep, int digits) {
        if (digits < 1 || digits > 9) {
            throw new IllegalArgumentException("code digits must be 1-9: " + digits);
        }
        byte[] secret = new byte[20];
        RANDOM.nextBytes(secret);
        byte[] extra = new byte[4];
        RANDOM.nextBytes(extra);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        // An OCRA-like suite name, padded to exactly 28 characters: "OCRA-1:HOTP-SHA1-6:QH08-T30S"
        String method = fit("OCRA-1:HOTP-SHA1-" + digits + ":QH08-T" + timeStep + "S", 28);
        return new Perso(secret, extra, method, key.toString(), timeStep, digits, System.currentTimeMillis());
    }

    private static String fit(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (sb.length() < n) {
            sb.append('-');
        }
        return sb.toString();
    }

    /**
     * K0: DeviceData (the device's getInitValue(), hex) read as bytes, its first 24 (zero-padded if shorter).
     * Returns null when DeviceData is not hex text.
     */
    static byte[] k0(String deviceData) {
        if (deviceData == null || deviceData.isEmpty() || deviceData.length() % 2 != 0
                || !deviceData.matches("[0-9a-fA-F]+")) {
            return null;
        }
        byte[] all = fromHex(deviceData);
        byte[] key = new byte[24];
        System.arraycopy(all, 0, key, 0, Math.min(24, all.length));
        return key;
    }

    /**
     * PersoData: the 96-byte DATA1 record, 3DES/ECB under K0, as 192 hex characters. Layout: "OSC" | url (24:
     * 3DES under K0 of secret and the 4 extra bytes) | method (28) | client key (16) | status (1) | header (8:
     * the time step as ASCII digits, zero bytes after) | body (8) | timeout, retries, port, flags | CRC32 of
     * the first 92 bytes (low 4 bytes, big-endian).
     */
    static String persoData(Perso p, byte[] k0) throws GeneralSecurityException {
        byte[] rec = new byte[96];
        put(rec, 0, "OSC".getBytes(StandardCharsets.US_ASCII));
        put(rec, 3, des3(Cipher.ENCRYPT_MODE, k0, concat(p.secret, p.extra)));
        put(rec, 27, p.method.getBytes(StandardCharsets.US_ASCII));
        put(rec, 55, p.clientKey.getBytes(StandardCharsets.US_ASCII));
        rec[71] = 1;                                   // status: active
        put(rec, 72, Integer.toString(p.timeStep).getBytes(StandardCharsets.US_ASCII));
        // body 80-87 stays zero
        rec[88] = 30;                                  // timeout
        rec[89] = 3;                                   // retries
        rec[90] = 0;                                   // port
        rec[91] = 0;                                   // flags
        long crc = crc32(rec, 0, 92);
        rec[92] = (byte) (crc >>> 24);
        rec[93] = (byte) (crc >>> 16);
        rec[94] = (byte) (crc >>> 8);
        rec[95] = (byte) crc;
        return toHex(des3(Cipher.ENCRYPT_MODE, k0, rec));
    }

    /** The time-step counter T at a UTC instant, as the device computes it from the server time it holds. */
    static long counter(long epochMillis, int timeStep) {
        return epochMillis / 1000 / timeStep;
    }

    /** Sign-up token (confirm_Signup, getOTP): method | 129 zero bytes | T. */
    static String token(Perso p, long counter) {
        byte[] msg = concat(p.method.getBytes(StandardCharsets.US_ASCII), new byte[129], longBytes(counter));
        return code(hmacSha1(p.secret, msg), p.digits);
    }

    /**
     * Transaction code (verify_SignOTP, getTxn's OTP): method | 0x00 | challenge read as hex, left-padded to
     * 8 bytes | 120-byte key (CRC32 of the TxnData text in upper-case hex padded to 16 with '0', six
     * "0000000000000000", 8 zero bytes) | T.
     */
    static String txnCode(Perso p, String challenge, String txnDataText, long counter) {
        byte[] msg = concat(p.method.getBytes(StandardCharsets.US_ASCII), new byte[1], challengeBytes(challenge),
                txnKey(txnDataText), longBytes(counter));
        return code(hmacSha1(p.secret, msg), p.digits);
    }

    /** Accepts a code computed at the bank's current step or one step either side. */
    static boolean matchesNearNow(String given, int timeStep, java.util.function.LongFunction<String> codeAt) {
        if (given == null || given.isEmpty()) {
            return false;
        }
        long now = counter(System.currentTimeMillis(), timeStep);
        for (long t = now - 1; t <= now + 1; t++) {
            if (MessageDigest.isEqual(given.getBytes(StandardCharsets.US_ASCII),
                    codeAt.apply(t).getBytes(StandardCharsets.US_ASCII))) {
                return true;
            }
        }
        return false;
    }

    static byte[] txnKey(String txnDataText) {
        byte[] key = new byte[120];
        String crc = Long.toHexString(crc32(txnDataText.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        StringBuilder first = new StringBuilder();
        for (int i = crc.length(); i < 16; i++) {
            first.append('0');
        }
        first.append(crc);
        put(key, 0, first.toString().getBytes(StandardCharsets.US_ASCII));
        for (int f = 1; f < 7; f++) {
            put(key, 16 * f, "0000000000000000".getBytes(StandardCharsets.US_ASCII));
        }
        return key;
    }

    /** The challenge's hex digits, left-padded with '0' to at least 8 bytes. */
    static byte[] challengeBytes(String hex) {
        int size = Math.max(hex.length() / 2, 8);
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < size * 2; i++) {
            sb.append('0');
        }
        sb.append(hex);
        return fromHex(sb.length() % 2 == 0 ? sb.toString() : sb.substring(0, sb.length() - 1));
    }

    /** Dynamic truncation to 10 decimal digits, the last `digits` kept. */
    static String code(byte[] hash, int digits) {
        int off = hash[hash.length - 1] & 0xf;
        long bin = ((hash[off] & 0x7fL) << 24) | ((hash[off + 1] & 0xffL) << 16)
                | ((hash[off + 2] & 0xffL) << 8) | (hash[off + 3] & 0xffL);
        String ten = String.format("%010d", bin);
        return ten.substring(10 - digits);
    }

    /** Base64 of AES/CBC/PKCS5Padding under SHA-256(keyText), IV of 16 zero bytes. */
    static String sealText(String keyText, String plain) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, keyText, plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The reverse of the device's DeviceName envelope: URL-safe Base64 of the same AES cipher. */
    static String openUrlSafe(String keyText, String sealed) throws GeneralSecurityException {
        byte[] enc = Base64.getUrlDecoder().decode(sealed.trim());
        return new String(aes(Cipher.DECRYPT_MODE, keyText, enc), StandardCharsets.UTF_8);
    }

    private static byte[] aes(int mode, String keyText, byte[] data) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    private static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DESede"));
        return c.doFinal(data);
    }

    static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static long crc32(byte[] b) {
        return crc32(b, 0, b.length);
    }

    private static long crc32(byte[] b, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, off, len);
        return crc.getValue();
    }

    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    private static void put(byte[] to, int at, byte[] from) {
        System.arraycopy(from, 0, to, at, from.length);
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    static byte[] fromHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
