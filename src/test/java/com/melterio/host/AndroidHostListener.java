package com.melterio.host;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;

import javax.crypto.SecretKey;

/**
 * Host set-up for the app under Robolectric, which runs on the JDK's java.security rather than
 * Android's: the default key store type is Android's "BKS", and as on Android a secret key entry
 * can be stored and read with no protection parameter (the JDK's KeyStoreSpi refuses that). Its
 * https connections stop at an interrupt, as Android's do ({@link AndroidHttpsConnection}).
 * Registered with surefire as a listener, so it runs once before every test run.
 */
public class AndroidHostListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        install();
    }

    /**
     * Synchronized and guarded by the provider being present, so a later call does nothing;
     * URL.setURLStreamHandlerFactory throws if it is set twice in one JVM.
     */
    public static synchronized void install() {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            // The JDK's own trust store keeps the type it was written in.
            if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
                // Must run before keystore.type is changed below: getDefaultType() still returns
                // the JDK's type here, not BKS.
                System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            }
            // Position 1 puts this BKS ahead of any other provider's, so
            // KeyStore.getInstance("BKS") gets this class.
            Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
            Security.setProperty("keystore.type", "BKS");
            AndroidHttpsConnection.install();
        }
    }

    static final class AndroidKeyStoreProvider extends Provider {
        static final String NAME = "AndroidHostKeyStore";

        AndroidKeyStoreProvider() {
            super(NAME, 1.0, "BKS key store with Android's handling of unprotected entries");
            put("KeyStore.BKS", AndroidBksKeyStoreSpi.class.getName());
        }
    }

    public static final class AndroidBksKeyStoreSpi extends BcKeyStoreSpi.Std {
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            // A secret key given with no protection is stored with a null password and no chain.
            if (protection == null && entry instanceof KeyStore.SecretKeyEntry) {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
            } else {
                super.engineSetEntry(alias, entry, protection);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            // Only a secret key read with no protection is answered here; every other case takes
            // BcKeyStoreSpi's path.
            if (protection == null && engineIsKeyEntry(alias)) {
                try {
                    Key key = engineGetKey(alias, null);
                    if (key instanceof SecretKey) {
                        return new KeyStore.SecretKeyEntry((SecretKey) key);
                    }
                } catch (UnrecoverableKeyException e) {
                    // UnrecoverableEntryException takes only a message, so the cause is dropped.
                    throw new UnrecoverableEntryException(e.getMessage());
                }
            }
            return super.engineGetEntry(alias, protection);
        }
    }
}
