// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider of the Android
// framework, backed by keystore2 and the TEE), which Robolectric does not supply. Only what
// com.caldavia.Database.TeeSecureStore uses: a KeyStore holding RSA key pairs in memory, a
// KeyPairGenerator "RSA" taking KeyGenParameterSpec, and a KeyFactory "RSA" answering KeyInfo.
// Keys report that they live in secure hardware, as on a device with a TEE, unless
// insideSecureHardware is false (a phone without one). The key material is
// made by another installed provider; cipher operations go to the ordinary providers.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The device's key store: alias to entry, for the life of the process. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** What KeyInfo reports: true on a phone with a TEE, false on one that keeps its keys in software. */
    public static volatile boolean insideSecureHardware = true;

    /** Adds the provider once, as the device has it; a copy from another class loader is replaced. */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreProvider)
            return;
        if (present != null)
            Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        // Only RSA key pairs can be made and looked up here, while the device provider also serves
        // EC key pairs, AES and HMAC key generators and more.
        putService(new StubService(this, "KeyStore", NAME));
        putService(new StubService(this, "KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA));
        putService(new StubService(this, "KeyFactory", KeyProperties.KEY_ALGORITHM_RSA));
    }

    private static final class StubService extends Service {
        StubService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, StubService.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            switch (getType()) {
                case "KeyStore":
                    return new StoreSpi();
                case "KeyPairGenerator":
                    return new GeneratorSpi();
                default:
                    return new FactorySpi();
            }
        }
    }

    private static final class Entry {
        final KeyPair keyPair;
        final Certificate certificate;
        final KeyGenParameterSpec spec;
        final int keySize;
        final Date created = new Date();

        Entry(KeyPair keyPair, KeyGenParameterSpec spec, int keySize) {
            this.keyPair = keyPair;
            this.certificate = new StubCertificate(keyPair.getPublic());
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    /** The self-signed certificate the device would make; here it only carries the public key. */
    private static final class StubCertificate extends Certificate {
        private final PublicKey publicKey;

        StubCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            // Throws here, while the certificate the device makes for a generated key is an X.509
            // one that returns its encoded bytes.
            throw new CertificateEncodingException("stand-in certificate has no encoding");
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("stand-in certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("stand-in certificate is not signed");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // Returns the delegate provider's software private key, whose getEncoded yields the
            // key material; a device key is only a handle and exposes none.
            return entry == null ? null : entry.keyPair.getPrivate();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws UnrecoverableEntryException {
            // The device store needs no password; the default implementation demands one.
            Entry entry = ENTRIES.get(alias);
            if (entry == null)
                return null;
            return new KeyStore.PrivateKeyEntry(entry.keyPair.getPrivate(), new Certificate[]{entry.certificate});
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[]{entry.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Refuses to import, so every entry here comes from GeneratorSpi; the device store
            // accepts imported private keys with their chain, and trusted certificate entries.
            throw new KeyStoreException("keys are only made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are only made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().certificate.equals(cert))
                    return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null)
                throw new IllegalArgumentException("the device key store loads from no stream");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // nothing to load: the entries live in memory
        }
    }

    public static final class GeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null)
                throw new IllegalStateException("not initialized");
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            BigInteger exponent = RSAKeyGenParameterSpec.F4;
            if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec)
                exponent = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getPublicExponent();
            try {
                KeyPairGenerator delegate = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, otherProvider());
                // Only the size and exponent reach the delegate; the spec's purposes, paddings,
                // digests, validity dates and user-authentication settings are kept for KeyInfo
                // but never enforced on the key, as the device would enforce them.
                delegate.initialize(new RSAKeyGenParameterSpec(keySize, exponent));
                KeyPair keyPair = delegate.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(keyPair, spec, keySize));
                return keyPair;
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                throw new IllegalStateException("no provider could make the RSA key", e);
            }
        }

        /** The first other provider with an RSA KeyPairGenerator, by name, never this one. */
        private static String otherProvider() throws NoSuchAlgorithmException {
            Provider[] providers = Security.getProviders("KeyPairGenerator.RSA");
            if (providers != null) {
                for (Provider p : providers) {
                    if (!NAME.equals(p.getName()))
                        return p.getName();
                }
            }
            throw new NoSuchAlgorithmException("no other RSA KeyPairGenerator");
        }
    }

    public static final class FactorySpi extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Only KeyInfo is answered, while the device factory also gives RSAPublicKeySpec or
            // X509EncodedKeySpec for a public key.
            if (keySpec == null || !KeyInfo.class.isAssignableFrom(keySpec))
                throw new InvalidKeySpecException("only KeyInfo is supported");
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                Entry entry = e.getValue();
                if (key.equals(entry.keyPair.getPrivate()) || key.equals(entry.keyPair.getPublic()))
                    return keySpec.cast(keyInfo(e.getKey(), entry));
            }
            throw new InvalidKeySpecException("key is not held by AndroidKeyStore");
        }

        private static KeyInfo keyInfo(String alias, Entry entry) {
            KeyGenParameterSpec spec = entry.spec;
            String[] digests = spec.isDigestsSpecified() ? spec.getDigests() : new String[0];
            // The security level is fixed at TRUSTED_ENVIRONMENT whatever insideSecureHardware
            // holds, while a device reports where the key really lives, software or StrongBox
            // included.
            return new KeyInfo(alias,
                    insideSecureHardware,
                    KeyProperties.ORIGIN_GENERATED,
                    entry.keySize,
                    spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(),
                    spec.getKeyValidityForConsumptionEnd(),
                    spec.getPurposes(),
                    spec.getEncryptionPaddings(),
                    spec.getSignaturePaddings(),
                    digests,
                    spec.getBlockModes(),
                    spec.isUserAuthenticationRequired(),
                    spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(),
                    false,                                  // auth requirement enforced by secure hardware
                    spec.isUserAuthenticationValidWhileOnBody(),
                    spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(),
                    spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(),
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    spec.getMaxUsageCount());
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are only made by the KeyPairGenerator");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are only made by the KeyPairGenerator");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("keys are only made by the KeyPairGenerator");
        }
    }
}
