/*
 * Reads a component class name from a configuration key, together with "_singleton" and "_caching"
 * flags that both default to true. It then hands out instances through the shared component
 * factory, either as one lazily created singleton or as a new object on every call. Callers create
 * it through one of the two static factories, which run init. isValid reports whether a class was
 * resolved.
 */
package com.bralatix.admin;

import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * Wraps {@link UserDirectoryComponent} for convenient use by {@link ConfigurableUserDirectory}.
 * @param <C> type of component
 */
public final class UserDirectoryComponentWrapper<C extends UserDirectoryComponent> {

	private final ConfigurableUserDirectory userDirectory;

	private final GetProperty useConfig;

	private Class<? extends C> componentClass;

	private final Class<C> componentSuperClass;

	private volatile C wrapped = null;

	/**
	 * If true, instantiates a singleton.
	 */
	private volatile boolean useSingleton = false;

	/**
	 * If true, the component factory is asked to apply its caching wrapper to new instances.
	 */
	private volatile boolean enableCacheWrapper = false;

	public static final <C extends UserDirectoryComponent> UserDirectoryComponentWrapper<C> getInstance(Class<C> componentSuperClass, ConfigurableUserDirectory userDirectory, String key, PrintWriter errorStream) {
		UserDirectoryComponentWrapper<C> ret = new UserDirectoryComponentWrapper<>(
				componentSuperClass,
				userDirectory,
				userDirectory.getConfiguration());
		// A null error stream falls back to Debug.err, so init always has somewhere to report
		// failures.
		if (errorStream == null) {
			errorStream = Debug.err;
		}
		ret.init(key, errorStream);
		return ret;
	}

	/**
	 * No directory is bound here, so any instance later created is requested from the factory with
	 * a null directory.
	 */
	public static final <C extends UserDirectoryComponent> UserDirectoryComponentWrapper<C> getInstanceForValidation(Class<C> componentSuperClass, GetProperty config, String key, PrintWriter errorStream) {
		UserDirectoryComponentWrapper<C> ret = new UserDirectoryComponentWrapper<>(
				componentSuperClass,
				null,
				config);
		if (errorStream == null) {
			errorStream = Debug.err;
		}
		ret.init(key, errorStream);
		return ret;
	}

	private UserDirectoryComponentWrapper(Class<C> componentSuperClass, ConfigurableUserDirectory userDirectory, GetProperty config) {
		this.componentSuperClass = componentSuperClass;
		this.userDirectory = userDirectory;
		this.useConfig = config;
	}

	private final GetProperty getProperties() {
		// A null config falls back to the directory's configuration.
		if (useConfig == null) return userDirectory.getConfiguration();
		return useConfig;
	}

	public final void init(String key, PrintWriter errorStream) {
		GetProperty store = getProperties();
		try {
			// Clearing the singleton first makes a re-init drop the old instance. componentClass
			// and the flags keep their previous values when the key is absent or loading fails, so
			// isValid can stay true.
			this.wrapped = null;
			String clsname = SimpleProperties.loadString(store,
					key,
					null);
			if (clsname != null) {
				// asSubclass throws ClassCastException when the named class does not extend
				// componentSuperClass. The catch below reports it as "* " followed by the
				// exception text.
				this.componentClass = Class
						.forName(clsname)
						.asSubclass(componentSuperClass);
				this.useSingleton = SimpleProperties.loadBoolean(store,
						key + "_singleton",
						true);
				this.enableCacheWrapper = SimpleProperties.loadBoolean(store,
						key + "_caching",
						true);
			}
		}
		catch (Exception e) {
			// Failures are only logged and printed, never rethrown.
			if (Debug.config != null) {
				Debug.config.printStackTrace(e);
			}
			if (errorStream != null) {
				errorStream.println("* " + e.toString());
			}
		}
	}

	public final boolean isValid() {
		return (this.componentClass != null);
	}

	public final C getInstance() {
		if (useSingleton) {
			return getOrLoadSingleton();
		}
		else {
			return getNewInstance();
		}
	}

	public final void reset() {
		this.wrapped = null;
	}

	private final C getNewInstance() {
		return ConfigurableUserDirectory.getUserDirectoryComponentFactory()
			.getInstance(userDirectory,
				componentClass,
				enableCacheWrapper);
	}

	/**
	 * The method is synchronized so concurrent first callers share a single instance. If the
	 * factory returns null, creation is tried again on the next call.
	 */
	private final synchronized C getOrLoadSingleton() {
		if (wrapped == null) {
			wrapped = getNewInstance();
		}
		return wrapped;
	}
}
