/*
 * Encrypts device-identity field values and writes them as hex through DBObj, using either an RSA
 * key pair kept in the Android keystore or a symmetric key built from DeviceIdentity data. The
 * public entry points getSecureValue and storeSecureValue first probe the keystore, then compare
 * that probe with a flag persisted through ServerTimeStore that records which key the store was
 * set up with. A hardware-flagged store that no longer has usable hardware is wiped, and a
 * software-flagged store that now finds hardware is migrated field by field through migrateToTee.
 * Failed encryption or decryption leads to clearStoredData, which resets identity data, the flag,
 * the main keystore entry and the DBObj file. withContext has to run before any other call, since
 * every method reads the static context it sets.
 */
package com.caldavia.Database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.caldavia.crypto.ByteCodec;
import com.caldavia.crypto.CipherUtil;
import com.caldavia.crypto.DeviceIdentity;
import com.caldavia.support.ServerTimeStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TeeSecureStore {
    @SuppressLint("StaticFieldLeak")
    private static TeeSecureStore instance = new TeeSecureStore();
    /**
     * Shared AndroidKeyStore handle. isTeeAvailable, loadAndDecrypt, verifyTestKey and deleteKey
     * reload it, while encryptAndStore and isInSecureHardware read it without loading, so those
     * two depend on an earlier load.
     */
    private static KeyStore keyStore;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;

    /**
     * Each call overwrites the static context used by all later operations and returns the same
     * shared instance.
     */
    public static TeeSecureStore withContext(Context context) {
        appContext = context;
        return instance;
    }

    /**
     * Encrypts value with the keystore public key when requireKeyExchange is true, or with the
     * derived symmetric key otherwise, then hex-encodes the ciphertext and writes it under field.
     * The keystore path makes up to three attempts with a 20 ms pause after each failed one, and
     * records a CodeLookup error only when the third attempt fails. Returns "0000" only when both
     * encryption and the DBObj write succeed.
     */
    private TeeResult encryptAndStore(String field, String value, boolean requireKeyExchange) {
        TeeResult result = new TeeResult();
        String mEncrypted = null;
        if (requireKeyExchange) {
            for (int i = 0; i < 3; i++) {
                try {
                    // This path relies on keyStore having been loaded by an earlier isTeeAvailable
                    // call; it does not reload it.
                    PublicKey publicKey = keyStore.getCertificate("KEYSTORE_CALDAVIA_SKB").getPublicKey();
                    Cipher outCipher = Cipher.getInstance(getCipherTransformation());
                    outCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] mEnc = outCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                    mEncrypted = ByteCodec.toHexString(mEnc);
                    result.code = "0000";
                    break;

                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    // Only the last of the three attempts records an error; earlier failures fall
                    // through to pause and retry.
                    if (i == 2)
                        result = CodeLookup.lookupCode(field, 22);

                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    if (i == 2)
                        result = CodeLookup.lookupCode(field, 23);

                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    if (i == 2)
                        result = CodeLookup.lookupCode(field, 24);

                } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    if (i == 2)
                        result = CodeLookup.lookupCode(field, 21);
                }
                pause();
            }
        } else {
            try {
                // Single attempt with no retry. Because the key is rebuilt from device identity on
                // every call, reading the value back later needs deriveKey to produce the same
                // bytes.
                byte[] mEnc = CipherUtil.encrypt(value.getBytes(StandardCharsets.UTF_8), deriveKey());
                mEncrypted = ByteCodec.toHexString(mEnc);
                result.code = "0000";

            } catch (InvalidKeyException e) {
                e.printStackTrace();
                result = CodeLookup.lookupCode(field, 2);

            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                result = CodeLookup.lookupCode(field, 4);

            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                result = CodeLookup.lookupCode(field, 3);

            } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                result = CodeLookup.lookupCode(field, 1);

            }
        }

        // A failed encryption discards every stored field, the flag and the keystore key, not just
        // this field.
        if (result.code != null && !result.code.equals("0000"))
            clearStoredData();

        // mEncrypted is non-null only after a successful encryption. A storage failure at this
        // point replaces the success code with CodeLookup code 5 but does not wipe anything.
        if (mEncrypted != null) {
            try {
                DBObj.setValue(appContext, field, mEncrypted);
                result.code = "0000";

            } catch (IOException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
                result = CodeLookup.lookupCode(field, 5);

            }
        } else {
            // Reached when encryption failed, so the specific error code set above is replaced by
            // code 6.
            result = CodeLookup.lookupCode(field, 6);
            clearStoredData();
        }
        return result;
    }

    /**
     * Reads the hex ciphertext for field and decrypts it with the keystore private key when useTee
     * is true, or with the derived key otherwise, returning the original text in value. A read
     * failure sets a field-specific code and returns without decrypting or wiping. A missing entry
     * returns "0000" with a null value.
     */
    private TeeResult loadAndDecrypt(String field, boolean useTee) {
        TeeResult result = new TeeResult();
        String enc = null;
        String decrypted = null;
        try {
            enc = DBObj.getValue(appContext, field);

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // Fields outside the seven listed leave code null here, so processing goes on with enc
            // still null. For example, an IOException for an unlisted field yields "0000" and no
            // value.
            switch (field) {
                case "m_serial":
                    result.code = "0656";
                    break;
                case "m_abi":
                    result.code = "0666";
                    break;
                case "m_brand":
                    result.code = "0676";
                    break;
                case "m_android_id":
                    result.code = "0586";
                    break;
                case "m_model":
                    result.code = "0696";
                    break;
                case "m_uuid":
                    result.code = "06A6";
                    break;
                case "m_random":
                    result.code = "06BF";
                    break;
            }

        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            // Same per-field mapping as above, but for reflection failures; unlisted fields again
            // fall through as a success with no value.
            switch (field) {
                case "m_serial":
                    result.code = "0655";
                    break;
                case "m_abi":
                    result.code = "0665";
                    break;
                case "m_brand":
                    result.code = "0675";
                    break;
                case "m_android_id":
                    result.code = "0685";
                    break;
                case "m_model":
                    result.code = "0695";
                    break;
                case "m_uuid":
                    result.code = "06A5";
                    break;
                case "m_random":
                    result.code = "06B5";
                    break;
            }
        }
        // Decryption runs only when the read step set no error code.
        if (result.code == null || result.code.isEmpty()) {
            // An absent entry counts as success with a null value, which is what lets migrateToTee
            // skip fields that were never written.
            if (enc == null) {
                result.code = "0000";
                return result;
            }

            if (useTee) {
                for (int i = 0; i < 3; i++) {
                    try {
                        // Reloads the keystore on every attempt, unlike the encryption path, which
                        // uses the handle as it stands.
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey("KEYSTORE_CALDAVIA_SKB", null);
                        Cipher decryptCipher = Cipher.getInstance(getCipherTransformation());

                        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
                        byte[] plain = decryptCipher.doFinal(ByteCodec.hexToBytes(enc));
                        // The plaintext is hex-encoded here and decoded back to bytes at the end,
                        // so value ends up holding the original UTF-8 text.
                        decrypted = ByteCodec.toHexString(plain);
                        result.code = "0000";
                        break;


                    } catch (KeyStoreException | IOException | CertificateException e) {
                        e.printStackTrace();
                        if (i == 2)
                            result = CodeLookup.lookupCode(field, 33);

                    } catch (UnrecoverableKeyException e) {
                        e.printStackTrace();
                        if (i == 2)
                            result = CodeLookup.lookupCode(field, 34);

                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                        if (i == 2)
                            result = CodeLookup.lookupCode(field, 32);

                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        if (i == 2)
                            result = CodeLookup.lookupCode(field, 24);

                    } catch (BadPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException e) {
                        e.printStackTrace();
                        if (i == 2)
                            result = CodeLookup.lookupCode(field, 31);

                    }
                    pause();
                }
            } else {
                try {
                    // Uses the same derived key as encryptAndStore's software path, so it succeeds
                    // only if the device values are unchanged since the write.
                    byte[] plain = CipherUtil.decrypt(ByteCodec.hexToBytes(enc), deriveKey());
                    decrypted = ByteCodec.toHexString(plain);
                    result.code = "0000";

                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    result = CodeLookup.lookupCode(field, 12);

                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                    result = CodeLookup.lookupCode(field, 14);

                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    result = CodeLookup.lookupCode(field, 13);

                } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    result = CodeLookup.lookupCode(field, 11);
                }
            }

            // Any decryption failure wipes all stored data, so a changed derived key or a lost
            // keystore entry erases every field.
            if (result.code != null && !result.code.equals("0000"))
                clearStoredData();

            if (decrypted != null)
                result.value = new String(ByteCodec.hexToBytes(decrypted), StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * Fixed 20 ms back-off between keystore retries; an interrupt only cuts the pause short.
     */
    private void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // The transformation name is kept reversed and rebuilt at runtime
    private static String getCipherTransformation() {
        // Each int is a character code. The same transformation serves every encrypt and decrypt
        // cipher in this class, so changing it affects reading values that are already stored.
        int[] k = {103, 110, 105, 100, 100, 97, 80, 49, 83, 67, 75, 80, 47, 66, 67, 69, 47, 65, 83, 82};
        StringBuilder sb = new StringBuilder();
        for (int l = k.length - 1; l >= 0; l--) {
            sb.append((char) k[l]);
        }
        return sb.toString();
    }

    /**
     * Generates an RSA pair under keyId inside AndroidKeyStore, allowed to both encrypt and
     * decrypt. Keystore keys accept only the paddings declared here, so this list has to agree
     * with the transformation the ciphers use.
     */
    private void createKeyPair(String keyId) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                keyId, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);

        keyPairGenerator.initialize(builder.build());
        keyPairGenerator.generateKeyPair();
    }

    /**
     * Asks the keystore's KeyFactory for KeyInfo to learn whether the private key lives in secure
     * hardware. Needs keyStore to be loaded already and the alias to exist.
     */
    private static boolean isInSecureHardware(String privateKeyAlias) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeySpecException {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, null);
        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
        KeyInfo keyInfo = keyFactory.getKeySpec(privateKey, KeyInfo.class);
        return keyInfo.isInsideSecureHardware();
    }

    /**
     * Builds the software key by encoding the device signature and the serial hash, concatenating
     * them in that order, and hashing the result with ByteCodec.sha256. Values stored with this
     * key stay readable only while both device values stay the same.
     */
    private byte[] deriveKey() throws NoSuchAlgorithmException {
        String info = DeviceIdentity.getInstance(appContext).buildSignature();
        String finText = ByteCodec.encodeText(info);
        String serialHash = DeviceIdentity.getInstance(appContext).buildSerialHash();
        String serialText = ByteCodec.encodeText(serialHash);
        String keyScript = finText + serialText;
        return ByteCodec.sha256(keyScript);
    }

    /**
     * Returns false below API 23. Otherwise it loads the keystore, creates the test pair if absent
     * and checks it with a round trip. Only when that check passes does it create the main pair if
     * absent and report whether that key is hardware-backed. Exceptions propagate so that callers
     * can retry.
     */
    private boolean isTeeAvailable() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias("TEST_KEYSTORE_CALDAVIA_SKB")) {
                createKeyPair("TEST_KEYSTORE_CALDAVIA_SKB");
            }

            if (verifyTestKey()) {
                if (!keyStore.containsAlias("KEYSTORE_CALDAVIA_SKB")) {
                    createKeyPair("KEYSTORE_CALDAVIA_SKB");
                }
                return isInSecureHardware("KEYSTORE_CALDAVIA_SKB");
            }
            return false;
        }
        return false;
    }

    /**
     * Encrypts a fixed string with the test public key, reloads the keystore, decrypts with the
     * test private key and compares the result. Makes up to three attempts: an exception moves on
     * to the next attempt without a pause, while a completed round trip returns its comparison at
     * once, even when it is false.
     */
    private static boolean verifyTestKey() {
        for (int j = 0; j < 3; j++) {
            try {
                String s = "TestAndroidTEE";
                PublicKey publicKey = keyStore.getCertificate("TEST_KEYSTORE_CALDAVIA_SKB").getPublicKey();
                final Cipher cipher = Cipher.getInstance(getCipherTransformation());
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] mEnc = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
                // This reload replaces the shared keyStore handle that later callers use.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("TEST_KEYSTORE_CALDAVIA_SKB", null);
                final Cipher decryptCipher = Cipher.getInstance(getCipherTransformation());
                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] mDec = decryptCipher.doFinal(mEnc);
                s = new String(mDec, StandardCharsets.UTF_8);
                return s.equals("TestAndroidTEE");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Re-stores the software-encrypted serial, then every other stored field, under the TEE key
    private TeeResult migrateToTee() {
        // A field that was never stored passes through with "0000" and no value, and nothing is
        // re-stored. The first failure ends the migration with its code.
        TeeResult result = null;
        for (String field : new String[] {DBObj.DB_KEY_SERIAL, DBObj.DB_KEY_ABI, DBObj.DB_KEY_BRAND,
                DBObj.DB_KEY_ANDROID_ID, DBObj.DB_KEY_MODEL, DBObj.DB_KEY_UUID, DBObj.DB_KEY_RANDOM}) {
            // Reads with the software key. A read or decrypt failure is returned unchanged at the
            // check below, and a decrypt failure has already wiped the store by then.
            result = loadAndDecrypt(field, false);
            if (result.code.equals("0000")) {
                if (result.value != null) {
                    result = encryptAndStore(field, result.value, true);
                    if (!result.code.equals("0000")) {
                        // Maps encryption failure codes into the 994x range; for example, "98D2"
                        // becomes "9942", and any code not listed becomes "9941".
                        switch (result.code) {
                            case "98D1":
                                result.code = "9941";
                                break;
                            case "98D2":
                                result.code = "9942";
                                break;
                            case "98D3":
                                result.code = "9943";
                                break;
                            case "98D4":
                                result.code = "9944";
                                break;
                            default:
                                result.code = "9941";
                                break;
                        }
                    }
                }
            }
            if (!result.code.equals("0000"))
                return result;
        }
        // After all seven fields, result is the last field's result, and its code is "0000".
        return result;
    }

    /**
     * Removes only the main keystore alias, leaving the test pair in place. Tries up to four times
     * and stops after the first attempt that raises no exception; below API 23 it does nothing.
     */
    private void deleteKey() {
        for (int j = 0; j < 4; j++) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    if (keyStore.containsAlias("KEYSTORE_CALDAVIA_SKB")) {
                        keyStore.deleteEntry("KEYSTORE_CALDAVIA_SKB");
                    }
                }
                break;

            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set to null, so the next public call records a fresh flag from its own probe
     * result.
     */
    private void clearStoredData() {
        DeviceIdentity.getInstance(appContext).reset();
        ServerTimeStore.setKeySupKeystore(appContext, null);
        deleteKey();
        DBObj.removeFile(appContext);
    }

    /**
     * Probes the hardware with up to three attempts and no pause between them. It returns "9992"
     * after repeated certificate or I/O errors and "9991" after other keystore errors, without
     * wiping anything in either case. Otherwise it reconciles the stored flag and reads field with
     * the key that the flag names.
     */
    public TeeResult getSecureValue(String field) {
        TeeResult result = new TeeResult();
        boolean useTee = false;

        for (int i = 0; i < 3; i++) {
            try {
                useTee = isTeeAvailable();
                break;
            } catch (CertificateException | IOException e) {
                e.printStackTrace();
                if (i == 2) {
                    result.code = "9992";
                    return result;
                }

            } catch (InvalidKeySpecException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                if (i == 2) {
                    result.code = "9991";
                    return result;
                }
            }
        }

        String tee = ServerTimeStore.getKeySupKeystore(appContext);
        // On first use the current probe result becomes the flag. Re-reading it makes tee equal
        // whatever ServerTimeStore actually returns.
        if (tee == null) {
            tee = useTee ? "TEE_AVAIL" : "TEE_UN_AVAIL";
            ServerTimeStore.setKeySupKeystore(appContext, tee);
            tee = ServerTimeStore.getKeySupKeystore(appContext);
        }

        // A store flagged for hardware whose probe now reports no usable hardware is wiped, and
        // "9993" is returned.
        if (tee.equals("TEE_AVAIL") && !useTee) {
            result.code = "9993";
            clearStoredData();
            return result;
        }

        // If migrateToTee fails, everything is wiped and its result is returned. Otherwise the
        // flag becomes TEE_AVAIL and the read goes on with the hardware key.
        if (tee.equals("TEE_UN_AVAIL") && useTee) {
            TeeResult newResult = migrateToTee();
            if (!newResult.code.equals("0000")) {
                clearStoredData();
                return newResult;
            }
            ServerTimeStore.setKeySupKeystore(appContext, "TEE_AVAIL");
            tee = ServerTimeStore.getKeySupKeystore(appContext);
        }

        // Any flag value other than TEE_AVAIL selects the software key.
        TeeResult dResult = loadAndDecrypt(field, tee.equals("TEE_AVAIL"));
        result.code = dResult.code;
        result.value = dResult.value;
        return result;
    }

    /**
     * Uses the same probe and flag reconciliation as getSecureValue, then encrypts value under
     * field with the key the flag selects. Only code is returned; value stays null.
     */
    public TeeResult storeSecureValue(String field, String value) {
        TeeResult result = new TeeResult();
        boolean useTee = false;
        for (int i = 0; i < 3; i++) {
            try {
                useTee = isTeeAvailable();
                break;
            } catch (CertificateException | IOException e) {
                e.printStackTrace();
                if (i == 2) {
                    result.code = "9992";
                    return result;
                }

            } catch (InvalidKeySpecException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                if (i == 2) {
                    result.code = "9991";
                    return result;
                }

            }
        }

        String tee = ServerTimeStore.getKeySupKeystore(appContext);
        if (tee == null) {
            tee = useTee ? "TEE_AVAIL" : "TEE_UN_AVAIL";
            ServerTimeStore.setKeySupKeystore(appContext, tee);
            tee = ServerTimeStore.getKeySupKeystore(appContext);
        }

        if (tee.equals("TEE_AVAIL") && !useTee) {
            result.code = "9993";
            clearStoredData();
            return result;
        }

        // With a software-flagged store and hardware now present, the value is first written with
        // the software key and then migrateToTee migrates it with the other stored fields. The
        // flag moves to TEE_AVAIL only when that returns "0000"; otherwise all data is wiped.
        if (tee.equals("TEE_UN_AVAIL") && useTee) {
            // If this software write fails, its code is returned without this method wiping
            // anything itself.
            TeeResult newResult = encryptAndStore(field, value, false);
            if (newResult.code.equals("0000")) {
                newResult = migrateToTee();
                if (newResult.code.equals("0000")) {
                    ServerTimeStore.setKeySupKeystore(appContext, "TEE_AVAIL");
                    return newResult;
                } else {
                    clearStoredData();
                    return newResult;
                }
            } else {
                return newResult;
            }
        }

        // Uses the hardware key when the flag is TEE_AVAIL and the derived key otherwise.
        TeeResult newResult = encryptAndStore(field, value, tee.equals("TEE_AVAIL"));
        result.code = newResult.code;
        return result;
    }

    /**
     * Checks only whether the raw entry is present, without decrypting it: 1 checks m_serial and 2
     * checks m_uuid. Any other number, and any exception during the read, gives false.
     */
    public boolean hasStoredId(int procId) {
        switch (procId) {
            case 1:
                try {
                    return DBObj.getValue(appContext, "m_serial") != null;

                } catch (Exception e) {
                    return false;
                }

            case 2:
                try {
                    return DBObj.getValue(appContext, "m_uuid") != null;

                } catch (Exception e) {
                    return false;
                }

            default:
                return false;
        }
    }


}
