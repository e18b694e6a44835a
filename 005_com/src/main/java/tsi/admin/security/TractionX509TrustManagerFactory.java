package tsi.admin.security;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ConfigurationException;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import tsi.admin.CachedLicenseExpirationEvent;
import tsi.admin.ServerAdmin;

/**
 * Manages creation and configuration of the server {@code TrustManager} based 
 * on configuration.
 */
public final class TractionX509TrustManagerFactory extends TrustManagerFactorySpi {

	/**
	 * A {@code TrustManager} instance constructed from the current configuration.
	 */
	private static TractionX509TrustManager manager;

	/**
	 * Whether {@code EVENT_LISTENER} has been registered; guarded by the class lock.
	 */
	private static boolean listenerRegistered;

	/**
	 * Listen to events relevant to configuration of the server and associated 
	 * {@code TrustManager}.
	 */
	private static final Object EVENT_LISTENER = new Object() {
		// A keystore update rebuilds the trust manager so new or changed trusted entries take
		// effect on later lookups.
		@Subscribe public final void onKeyStoreUpdated(KeyStoreWrapper.KeyStoreUpdatedEvent event) {
			onKeyStoreModified();
		}
		// A license change also rebuilds the trust manager, since its construction depends on
		// current configuration.
		@Subscribe public final void onLicenseChange(CachedLicenseExpirationEvent event) {
			onKeyStoreModified();
		}
	};

	/**
	 * Create a {@code TrustManager} from the current server configuration.
	 */
	private static final synchronized void setTrustManagerSingleton() throws ConfigurationException {
		// Replaces the shared instance under the class lock, so readers in
		// getTrustManagerSingleton never see a half-built manager.
		if (!listenerRegistered) {
			ServerAdmin.events.register(EVENT_LISTENER);
			listenerRegistered = true;
		}
		try {
			manager = new TractionX509TrustManager();
		} catch (IOException e) {
			// An IOException while building is rethrown as ConfigurationException; the previous
			// manager stays in place.
			throw new ConfigurationException(e);
		}
	}
	
	/**
	 * Ensures the event listener is active and a {@code TrustManager} has been 
	 * constructed from the current configuration.
	 * 
	 * @return the singleton instance for the current configuration.
	 * 
	 * @throws ConfigurationException
	 */
	private static final synchronized TrustManager getTrustManagerSingleton() throws ConfigurationException {
		if (manager==null) {
			// setTrustManagerSingleton registers before construction so an update arriving
			// during the first build still triggers a rebuild.
			setTrustManagerSingleton();
		}
		return manager;
	}
	
	/**
	 * Called when the KeyStore is modified. Note that this must also be called 
	 * when the KeyStore password is modified or any aliases and their associated 
	 * entries are added or modified.
	 */
	public static final void onKeyStorePasswordChanged() {
		onKeyStoreModified();
	}

	/**
	 * Called when the KeyStore is modified. Note that this must also be called 
	 * when the KeyStore password is modified or any aliases and their associated 
	 * entries are added or modified.
	 */
	private static final void onKeyStoreModified() {
		// Runs on the event thread; it takes the same lock as the getters.
		setTrustManagerSingleton();
	}
	
	/**
	 * Get an instance of the trust manager for the current configuration.
	 *
	 * @return a {@code TrustManager}
	 */
	public static final TrustManager getInstance() {
		return getTrustManagerSingleton();
	}

	/*
	 * TrustManagerFactorySpi Methods
	 */
	
	/**
	 * Gets the trust manager used by the server based on current configuration.
	 * 
	 * @return a single trust manager.
	 */
	@Override protected final TrustManager[] engineGetTrustManagers() {
		// Always a one-element array holding the shared manager, built on demand.
		return new TrustManager[] {
			getTrustManagerSingleton()
		};
	}
	
	/**
	 * No-op, the {@code TrustManager} is built based on current server configuration.
	 * 
	 * @param ks is ignored.
	 */
	@Override protected final void engineInit(KeyStore ks) {
	}

	/**
	 * No-op, the {@code TrustManager} is built based on current server configuration.
	 * 
	 * @param mfp is ignored.
	 */
	@Override protected final void engineInit(ManagerFactoryParameters mfp) {
	}
}
