package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the phone's "AndroidKeyStore" (not part of the app; Robolectric has none): a JCA
 * provider of that name with an in-memory KeyStore and an RSA KeyPairGenerator that keeps each
 * pair under the alias of the spec it is given, behind a plain certificate carrying the public
 * key. install() registers it once per JVM; call it before the app's Service is bound.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    static final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null));
    }

    /** Generates RSA pairs; the alias comes from the spec's getKeystoreAlias(). */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Pairs are always 2048-bit RSA, and both initialize methods ignore any key size.
                // The phone's key store makes keys of the size the KeyGenParameterSpec asks for.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            // The private key returned is a plain software key whose encoded bytes are readable.
            // On the phone, the key store's private keys give no encoded key material.
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = entries.get(alias);
            return pair == null ? null : new PlainCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The creation date is the moment of the call, not when the pair was generated as on
            // the phone.
            return entries.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing keys or certificates always throws here, while the phone's key store
            // accepts such entries.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * getEncoded gives only the public key's encoding, not an X.509 structure, and verify accepts
     * any key. This differs from the self-signed certificate the phone keeps for each generated
     * pair.
     */
    static final class PlainCertificate extends Certificate {
        private final PublicKey key;

        PlainCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
