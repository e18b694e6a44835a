package tsi.admin.security;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ConfigurationException;

import core.traction.Engine;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import tsi.admin.CachedLicenseExpirationEvent;

/**
 * <p>
 * Trust manager factory that supplies the shared TractionX509TrustManager.
 * </p>
 */
public final class TractionX509TrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * <p>
     * (Re)creates the trust manager singleton.
     * </p>
     * 
     * @throws ConfigurationException, if error occurs during initialisation.
     */
    private static final synchronized void setTrustManagerSingleton()
            throws ConfigurationException {
        if (!listenerRegistered) {
            Engine.events.register(EVENT_LISTENER);
            listenerRegistered = true;
        }
        try {
            // Each call replaces the shared manager; trust managers handed out earlier keep their
            // old instance.
            manager = new TractionX509TrustManager();
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * the current trust manager
     */
    private static TractionX509TrustManager manager;

    /**
     * whether EVENT_LISTENER is registered; guarded by the class lock
     */
    private static boolean listenerRegistered;

    /**
     * reloads the trust manager whenever the key store or the license changes
     */
    private static final Object EVENT_LISTENER = new Object() {
        // Any key store update rebuilds the manager so new trust material takes effect.
        @Subscribe
        public final void onKeyStoreUpdated(KeyStoreWrapper.KeyStoreUpdatedEvent event) {
            onKeyStoreModified();
        }

        @Subscribe
        public final void onLicenseChange(CachedLicenseExpirationEvent event) {
            onKeyStoreModified();
        }
    };

    private static final synchronized TrustManager getTrustManagerSingleton() throws ConfigurationException {
        if (manager == null) {
            setTrustManagerSingleton();
        }
        return manager;
    }

    /**
     * Invoked when the password is changed, resulting in a re-init of the trust manager
     */
    public static final void onKeyStorePasswordChanged() {
        onKeyStoreModified();
    }

    private static final void onKeyStoreModified() {
        // Runs under the class lock, so a rebuild cannot interleave with first creation.
        setTrustManagerSingleton();
    }

    public static final TrustManager getInstance() {
        return getTrustManagerSingleton();
    }

    @Override
    protected final TrustManager[] engineGetTrustManagers() {
        // Always a single shared manager; engineInit arguments are ignored.
        return new TrustManager[] { getTrustManagerSingleton() };
    }

    @Override
    protected final void engineInit(KeyStore ks) {
        // unsupported
    }

    @Override
    protected final void engineInit(ManagerFactoryParameters spec) {
        // unsupported
    }
}
