package com.bralatix.admin;

import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads and (optionally) caches an instance of a component class. These are
 * intended to be used as sub-components of a {@link ConfigurableUserDirectory}.
 * 
 * @param <C>
 *            type of the component.
 */
public final class UserDirectorySubComponent<C extends UserDirectoryComponent> {

	/**
	 * Class of the component to be instantiated.
	 */
	private final Class<? extends C> componentClass;

	/**
	 * If true, {@link #getInstance(UserDirectory, GetProperty)} will use (and store) a cached
	 * instance.
	 */
	private final boolean useCachedInstance;

	/**
	 * Namespace from the owning {@link UserDirectory} configuration that can be
	 * used to load additional component-specific properties.
	 */
	private final String userDirectoryConfigNamespace;

	/**
	 * Error message prefix to use when logging errors.
	 */
	private final String errorMessagePrefix;

	/**
	 * Cached instance, if enabled and available in {@link #getInstance(UserDirectory, GetProperty)}.
	 * Only filled in by {@link #getOrLoadInstance(UserDirectory, GetProperty)}.
	 */
	private volatile C cachedInstance;

	/**
	 * Whether component instantiation errors have been logged (to throttle).
	 */
	private final AtomicBoolean loggedError = new AtomicBoolean(false);

	/**
	 * @param componentClass
	 *            See {@link #componentClass}.
	 * @param useCachedInstance
	 *            See {@link #useCachedInstance}.
	 * @param userDirectoryConfigNamespace
	 *            See {@link #userDirectoryConfigNamespace}.
	 * @param errorMessagePrefix
	 *            See {@link #errorMessagePrefix}.
	 */
	public UserDirectorySubComponent(
			Class<? extends C> componentClass,
			boolean useCachedInstance,
			String userDirectoryConfigNamespace,
			String errorMessagePrefix) {
		this.componentClass = componentClass;
		this.useCachedInstance = useCachedInstance;
		this.userDirectoryConfigNamespace = userDirectoryConfigNamespace;
		this.errorMessagePrefix = errorMessagePrefix;
	}

	/**
	 * Get an instance of the configured {@link #componentClass}, optionally
	 * cached if configured with {@link #useCachedInstance}.
	 * 
	 * @param directory
	 *            User directory instance.
	 * @param settings producer of settings
	 * @return Instance of component, or null if there was an error instantiating
	 *         the component.
	 */
	public final C getInstance(UserDirectory directory, GetProperty settings) {
		if (useCachedInstance) {
			return getOrLoadInstance(directory, settings);
		}
		else {
			return createInstance(directory, settings);
		}
	}

	/**
	 * @param directory
	 *            User directory instance.
	 * @param settings producer of settings
	 * @return Instance of component, or null if there was an error instantiating
	 *         the component.
	 */
	private final synchronized C getOrLoadInstance(UserDirectory directory, GetProperty settings) {
		if (cachedInstance == null) {
			// Note: if createInstance() returns null due to an error, it is
			// retried on every call (logging is throttled).
			cachedInstance = createInstance(directory, settings);
		}
		return cachedInstance;
	}

	/**
	 * @param directory
	 *            User directory instance.
	 * @param settings producer of settings
	 * @return Instance of component, or null if there was an error instantiating
	 *         the component.
	 */
	private final C createInstance(UserDirectory directory, GetProperty settings) {
		try {
			C ret = componentClass.newInstance();
			GetProperty defaults = directory.getConfiguration().getNamespace(userDirectoryConfigNamespace);
			if (settings == null) {
				settings = defaults;
			}
			else {
				settings = settings.withDefaults(defaults);
			}
			ret.init(directory, settings);
			// Reset the error flag since the error has been resolved.
			loggedError.set(false);
			return ret;
		}
		catch (Exception e) {
			if (loggedError.compareAndSet(false, true)) {
				Debug.logSevere(e, errorMessagePrefix + ": error creating " + componentClass.getName());
			}
			return null;
		}
	}

	@Override
	public final String toString() {
		return componentClass.getName();
	}
	
	public final Class<? extends C> getComponentClass() {
		return componentClass;
	}
}
