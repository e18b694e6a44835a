/*
 * Builds user directories and their components from a configuration tree with user/types,
 * user/permissions and user/directories subfolders. init must run first: it records the
 * configuration path, loads principal types into name2type, hands each Permission its
 * configuration and registers the standard metadata collection types, all while a thread-local
 * bootstrap configuration points at this factory. Later calls load one directory's properties file
 * on demand and initialize it for runtime or testing; a runtime load also replaces the admin page
 * tracker. getInstance builds components reflectively, validates and initializes them, then wraps
 * login managers, authenticators and, when asked, permissions managers.
 */
package tsi.config;

import com.bralatix.admin.ConfigurableUserDirectory;
import com.bralatix.admin.SessionAuthenticator;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalDataInterpreter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.pluggable.CachingPermissionsManager;
import tsi.sdk.admin.AdminContext_;
import tsi.sdk.admin.DefaultPrincipalMapper;
import tsi.sdk.settings.AdminPageTracker;
import tsi.util.ThreadLocalData_;

public final class UserDirectoryFactory extends AbstractConfiguredElementFactory implements UserDirectoryComponentFactory {
	private static final String USER_DIR = "user";
	private static final String PERMISSIONS_DIR = "permissions";
	private static final String DIRECTORIES_DIR = "directories";
	private static final String TYPES_DIR = "types";

	/**
	 * Joins the pieces with the platform separator, so "conf" on Unix gives
	 * "conf/user/directories"; single-directory loads and full listings both read from this
	 * folder.
	 */
	public static final String getDirectoriesDirectoryPath(String configDirectoryPath) {
		return configDirectoryPath +
				File.separator + USER_DIR +
				File.separator + DIRECTORIES_DIR;
	}

	private static final String getPermissionsDirectoryPath(String configDirectoryPath) {
		return configDirectoryPath +
				File.separator + USER_DIR +
				File.separator + PERMISSIONS_DIR;
	}

	private static final String getPrincipalTypesDirectoryPath(String configDirectoryPath) {
		return configDirectoryPath +
				File.separator + USER_DIR +
				File.separator + TYPES_DIR;
	}

	/**
	 * Instance parameters used when one directory is created from its properties file; the result
	 * is the same for every error stream passed in.
	 */
	private static final InstanceParameters<UserDirectory> getUserDirectoryInstanceParameters(PrintWriter errorStream) {
		return SimplestInstanceParameters.withDefaultOptions(UserDirectory.class, null);
	}

	/**
	 * Gets a {@link UserDirectoryComponent} object wrapped in any intercept it or any
	 * other intercept-like object requires.
	 * @param userDirectory tht specific {@link UserDirectory} for which we are 
	 * getting this {@link UserDirectoryComponent}
	 * @param settings the {@link GetProperty} instance that will be passed to the 
	 * wrapping component's init method 
	 * @param component The component to actually interact with the directory.
	 * @param cachingEnabled if true, cache permissions for this directory.
	 * @return the input component object if the directory is intended
	 * for testing; otherwise, the component wrapped in some other
	 * sort of component (for example, if the supplied component is
	 * a {@link LoginManager}, a {@link SessionLoginManager} instance
	 * will be initialized and returned instead.
	 */
	private static final <C extends UserDirectoryComponent>  C getWrappedComponent(UserDirectory userDirectory,
			GetProperty settings,
			C component,
			boolean cachingEnabled) {
		// Testing directories get the raw component, so no session or caching wrapper is put
		// around it.
		if (userDirectory.isForTesting()) {
			return component;
		} else if (component instanceof LoginManager) {
			//we wrap the plugin-authored LoginManager in a SessionLoginManager.
			SessionLoginManager sessions = new SessionLoginManager((LoginManager) component);
			// The wrapper is initialized with the same directory and settings that getInstance
			// already used to initialize the inner component.
			sessions.init(userDirectory, settings);
			@SuppressWarnings("unchecked")
			C ret2 = (C) sessions;
			return ret2;
		} else if (component instanceof Authenticator) {
			// Authenticators follow the same pattern as login managers: wrap, initialize with the
			// same settings, then return the wrapper.
			SessionAuthenticator sessions = new SessionAuthenticator((Authenticator) component);
			sessions.init(userDirectory, settings);
			@SuppressWarnings("unchecked")
			C ret2 = (C) sessions;
			return ret2;
		} else if (component instanceof PermissionsManager) {
			// The caching wrapper is applied only on request; otherwise the plain manager comes
			// back and a warning is logged when debug logging is on.
			if (cachingEnabled) {
				PermissionsManager pm = (PermissionsManager) component;
				if (Debug.log != null) {
					Debug.log.println("Permissions cache enabled.");
				}
				@SuppressWarnings("unchecked") // We know a CachingPermissionsManager instance is some implementation of the input type C.
				C ret2 = (C) new CachingPermissionsManager(pm);
				return ret2;
			} else {
				if (Debug.log != null) {
					Debug.logWarning("Permissions cache disabled.");
				}
				return component;
			}
		} else {
			//NB: other components are returned as is.
			return component;
		}
	}

	/**
	 * Filled by init_ from user/types and keyed by type name; getPrincipalType returns copies, so
	 * callers cannot change the stored entries.
	 */
	private final Map<String,PrincipalType> name2type = new HashMap<>();
	/**
	 * Holds just the standard metadata collection types, keyed by their names, added at the end of
	 * init_.
	 */
	private final Map<String,PrincipalMetadataCollectionType> metadataTypeName2Type = new HashMap<>();
	/**
	 * Set by init_; every directory lookup builds its paths from it, so init must run before any
	 * lookup.
	 */
	private volatile String configDirectoryPath;
	
	/**
	 * Replaced as a whole by each runtime directory load and read without locking through the
	 * getter; it is null until the first runtime load.
	 */
	private volatile AdminPageTracker<AdminViewPage> userDirectoryAdminPageTracker;
	

	/**
	 * Installs a bootstrap configuration that forwards to the current one but reports this
	 * factory, so code run while loading can reach this instance; the finally restores the
	 * previous configuration even when loading throws.
	 */
	public final void init(String configdir) {
		BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
		try {
			init_(configdir);
		} finally {
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}

	private final void init_(String configDirectoryPath) {
		this.configDirectoryPath = configDirectoryPath;
		loader().createConfiguredElements(getPrincipalTypesDirectoryPath(configDirectoryPath), PrincipalType.class, null, name2type);
		Map<String,Configuration> name2permConfig = new HashMap<>();
		loader().createConfigurations(getPermissionsDirectoryPath(configDirectoryPath), name2permConfig);
		BiConsumer<Permission,Configuration> configSetter = ConfigurationManager.getPermissionConfigurationSetter();
		// Each Permission constant receives the configuration whose name matches its own, or null
		// when no file matched; an IllegalArgumentException from the setter stops initialization
		// as a CannotInitializeException.
		for (Permission perm : Permission.values()) {
			try {
				configSetter.accept(perm, name2permConfig.get(perm.getName()));
			} catch (IllegalArgumentException e) {
				throw new CannotInitializeException(e);
			}
		}
		for (StandardPrincipalMetadataCollectionType standardType : StandardPrincipalMetadataCollectionType.values()) {
			metadataTypeName2Type.put(standardType.getName(),standardType);
		}
	}

	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
		// Only the factory getter is overridden; every other bootstrap lookup is forwarded to
		// current.
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final UserDirectoryFactory getUserDirectoryFactory() {
				return UserDirectoryFactory.this;
			}
		};
	}

	/**
	 * Gets a PrincipalType by name
	 * @param typeName the name of the PrincipalType to get
	 * @return a copy of the PrincipalType named typeName, if found;
	 * null otherwise
	 */
	public final PrincipalType getPrincipalType(String typeName) {
		PrincipalType type = name2type.get(typeName);
		return type == null ? null : type.copy();
	}

	private final UserDirectory getUserDirectory(String name, PrintWriter errorStream) {
		// Null, empty or whitespace-only names give null without reading any file.
		if (StringUtils.isBlank(name)) {
			return null;
		} else {
			String dir = getDirectoriesDirectoryPath(configDirectoryPath);
			// For name "ldap" this reads <config>/user/directories/ldap.properties, searching the
			// home and root scopes; a missing file yields null.
			LoadedProperties props = Engine.config
					.loadFile(
							dir +
							File.separator + name +
							".properties",
							ConfigurationSearchScope.HOME_AND_ROOT);
			if (props == null) {
				return null;
			} else {
				return loader().createConfiguredElement(name, props.getProperties(),
						NormalConfigurationCreator.withNoDefaults(),
						getUserDirectoryInstanceParameters(errorStream));
			}
		}
	}

	/**
	 * The name comes from the journal data or its default. A missing directory throws
	 * ConfigurationException, but a failed initialization is only logged, and the directory is
	 * still returned and registered.
	 */
	public final UserDirectory getUserDirectoryForRuntime(JournalInfo<?> journal) {
		JournalDataInterpreter journalData = journal.getJournalDataInterpreter();
		String name = journalData.getUserDirectoryNameOrDefault();
		UserDirectory ret = getUserDirectory(name, Debug.err);
		if (ret == null) {
			throw new ConfigurationException("Unable to load the user directory named '" + name + "'.");
		}
		tryToInitialize(name, journalData.getPropertiesWithDefaults(), false /*isForTesting*/, ret);

		registerUserDirectoryForSettingSearch(ret);
		return ret;
	}
	
	
	/**
	 * Falls back to the given name when no directory loads for it.
	 */
	public final String getUserDirectoryDisplayName(String name) {
		UserDirectory ret = getUserDirectory(name, Debug.auth);
		// if ret is not found, return name.
		return ret == null ? name : ret.getDisplayName();
	}
	
	public final AdminPageTracker<AdminViewPage> getCurrentUserDirectoryAdminPageTracker(){
		return userDirectoryAdminPageTracker;
	}
	
	/**
	 * Synchronized, so concurrent runtime loads build trackers one at a time, and the field keeps
	 * the tracker of the last load. A directory without an admin page still gets an empty tracker.
	 */
	private final synchronized void registerUserDirectoryForSettingSearch(UserDirectory userDirectory) {
		AdminPageTracker<AdminViewPage> tracker = AdminPageTracker.createInstance();
		UserDirectoryAdminPage userDirAdminPage = UserDirectoryAdminPage.fromUserDirectoryConfig(userDirectory);
		if(userDirAdminPage != null) {
			tracker.addPage(userDirAdminPage, userDirAdminPage);
		}
		userDirectoryAdminPageTracker = tracker;
	}

	/**
	 * Initialized with empty properties through initForTesting. Null comes back only when loading
	 * fails; a failed initialization is logged and the directory is still returned.
	 */
	public final UserDirectory getUserDirectoryForTesting(String name) {
		UserDirectory ret = getUserDirectory(name, Debug.auth);
		if (ret == null) {
			return null;
		}
		tryToInitialize(name, SimpleProperties.emptyGetProperty(), true /*isForTesting*/, ret);
		return ret;
	}

	private final
	boolean tryToInitialize(String name, GetProperty store, boolean isForTesting, UserDirectory ret) {
		if (ret == null) {
			return false;
		}
		try {
			// Settings are narrowed to the "userdirectory" namespace for this name, so name "ldap"
			// sees only its own keys; loadInstance runs before init or initForTesting.
			GetProperty init = store.getNamespace(SimplePropertyNameMapper.ns("userdirectory",name));
			ret.loadInstance(init);
			if (isForTesting) {
				ret.initForTesting(new AdminContext_());
			} else {
				ret.init(new AdminContext_());
			}
		} catch (Exception e) {
			Debug.logWarning(Debug.auth,e,"Unable to initialize UserDirectory " + ret);
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a fresh map on each call, so every listing reloads all directory configurations from
	 * disk.
	 */
	private final Map<String,UserDirectory> getName2Directory() {
		Map<String,UserDirectory> name2directory = new HashMap<>();
		loader().createConfiguredElements(getDirectoriesDirectoryPath(configDirectoryPath),
				UserDirectory.class, null, name2directory);
		return name2directory;
	}
	
	/**
	 * Gets all selectable UserDirectories.
	 * @return the selectable UserDirectories.
	 */
	public final UserDirectory[] getSelectableDirectories() {
		List<UserDirectory> ret = 
			ConfigurationUtils.getSelectable(getName2Directory().values());
		// Sorting with null uses the elements' natural ordering, so an element that is not
		// Comparable throws ClassCastException.
		ret.sort(null);
		return ret.toArray(new UserDirectory[ret.size()]);
	}

	public final UserDirectory[] getAllDirectories() {
		ArrayList<UserDirectory> ret = new ArrayList<>(getName2Directory().values());
		ret.sort(null);
		return ret.toArray(new UserDirectory[ret.size()]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends UserDirectoryComponent> C getInstance(ConfigurableUserDirectory userDirectory,
			Class<? extends C> componentType, boolean cachingEnabled) {
		// A null component type gives null; otherwise the class needs a public no-argument
		// constructor.
		if(componentType != null){
			try {
				C ret = componentType.getConstructor().newInstance();
				final GetProperty settings = userDirectory.getConfigurationProperties();
				// Failed validation is logged to the auth or config stream, chosen by
				// isForTesting, and initialization still goes ahead.
				if (!ret.isValid(userDirectory,
						settings,
						userDirectory.isForTesting() ? Debug.auth : Debug.config)) {
					// Don't prevent initialization from happening, but log the exception
					// and a more helpful message.
					Debug.logError(new ConfigurationException(
					"The supplied configuration for this component is invalid or incomplete."),
					"This component (" +
					ret.getClass().getName() +
					") may not function properly");
				}
				ret.init(userDirectory, settings);
				return getWrappedComponent(userDirectory, settings, ret,cachingEnabled);
			} catch (TractionRuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new TractionRuntimeException(e);
			}
		}
		return null;
	}
	
	@Override
	public PrincipalMapper getDefaultPrincipalMapperInstance(UserDirectory userDirectory) {
		return DefaultPrincipalMapper.getInstance(userDirectory);
	}
	
	@Override
	public final PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String name) {
		// Only standard types registered by init are found, so unknown names also give null.
		if(name == null){
			return null;
		}
		return metadataTypeName2Type.get(name);
	}

}
