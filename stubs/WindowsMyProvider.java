/*
 * STAND-IN, not part of the program: the Windows certificate store ("Windows-MY", provider
 * SunMSCAPI) exists only on Windows, where a DSC token's certificates appear. This provider serves
 * KeyStore type "Windows-MY" from the PKCS12 file windows-my.p12 that make-store.sh writes beside
 * windows-my.security, the file that registers it (-Djava.security.properties=...). As in the
 * Windows store, load takes no stream or password and keys come with no password. Only the members
 * that SignerFrame and FileRegisterUtil call do work.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Stand-in for the Windows-MY certificate store");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static class Store extends KeyStoreSpi {

        private static final char[] PASSWORD = "changeit".toCharArray();
        private final Map<String, Key> keys = new LinkedHashMap<>();
        private final Map<String, Certificate[]> chains = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Entries come from windows-my.p12 beside the file named by java.security.properties,
            // and stream and password are ignored, whereas SunMSCAPI reads the current user's
            // Windows certificate store.
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("java.security.properties")).resolveSibling("windows-my.p12"))) {
                KeyStore file = KeyStore.getInstance("PKCS12");
                file.load(in, PASSWORD);
                for (String alias : Collections.list(file.aliases())) {
                    // Only entries with a private key are kept, so certificates without a key,
                    // which the Windows store also lists, never appear among the aliases.
                    if (file.isKeyEntry(alias)) {
                        keys.put(alias, file.getKey(alias, PASSWORD));
                        chains.put(alias, file.getCertificateChain(alias));
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chains.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chains.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return chains.containsKey(alias) ? chains.get(alias)[0] : null;
        }

        @Override
        public int engineSize() {
            return chains.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Adding and deleting entries throws here, whereas SunMSCAPI can change the Windows store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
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
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
