/*
 * Registers, under the name AndroidKeyStore, a keystore, an EC pair generator, an AES generator
 * and an EC key factory that share one static alias map.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the device's AndroidKeyStore (a device, so a plain stand-in): a provider under that
 * name whose keys live in memory for the run. EC key pairs get a self-signed certificate; AES keys
 * are plain secret keys. User authentication is not enforced. A StrongBox request fails as on a
 * device without StrongBox unless {@link #strongBox} is set.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();
    /** Whether this stand-in device has StrongBox. */
    public static volatile boolean strongBox;
    /** The level that keys outside StrongBox report. */
    public static volatile int securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
        }
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Registers a fresh, empty keystore, on a device without StrongBox that keeps keys in software. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        KEYS.clear();
        strongBox = false;
        securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;
    }

    private static KeyGenParameterSpec checkedSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static void checkStrongBox(KeyGenParameterSpec spec) {
        if (spec.isStrongBoxBacked() && !strongBox) {
            throw new StrongBoxUnavailableException("no StrongBox on this device");
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = KEYS.get(alias);
            // Gives back the generated key object itself, so an AES key here exposes its bytes
            // through getEncoded(); a real AndroidKeyStore secret key returns null there.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = KEYS.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Every import of a key or certificate is refused here, whereas the real
            // AndroidKeyStore accepts imported entries through setEntry.
            throw new UnsupportedOperationException("keys are generated inside the keystore");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated inside the keystore");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are generated inside the keystore");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : KEYS.entrySet()) {
                if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore is not exported");
        }

        /**
         * The stream and password are ignored here, whereas the real AndroidKeyStore rejects a
         * non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = checkedSpec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            checkStrongBox(spec);
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                // The spec's certificate subject and serial number are ignored: the subject is
                // always CN= plus the alias and the serial is always 1, whereas the real keystore
                // takes both from the spec.
                X500Principal subject = new X500Principal("CN=" + spec.getKeystoreAlias());
                Certificate cert = Certificates.selfSigned(pair, subject, BigInteger.ONE,
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter());
                KEYS.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[] {cert}, spec));
                return pair;
            } catch (Exception e) {
                throw new java.security.ProviderException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = checkedSpec(params);
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            checkStrongBox(spec);
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), new Entry(key, null, spec));
            return key;
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are generated inside the keystore");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are generated inside the keystore");
        }

        /** KeyInfo of a key that this keystore holds, with its security level. */
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("only KeyInfo is available");
            }
            for (Map.Entry<String, Entry> held : KEYS.entrySet()) {
                Entry entry = held.getValue();
                if (entry.key != key) {
                    continue;
                }
                KeyGenParameterSpec spec = entry.spec;
                int level = spec.isStrongBoxBacked() ? KeyProperties.SECURITY_LEVEL_STRONGBOX : securityLevel;
                return keySpec.cast(new KeyInfo(held.getKey(), level != KeyProperties.SECURITY_LEVEL_SOFTWARE,
                        KeyProperties.ORIGIN_GENERATED, spec.getKeySize(), spec.getKeyValidityStart(),
                        spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                        spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                        spec.getDigests(), spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                        spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(),
                        false, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                        spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                        spec.isUserConfirmationRequired(), level, -1));
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            return key;
        }
    }
}
