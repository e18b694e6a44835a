/*
 * Wraps one user directory configuration and instantiates a UserDirectory from it in a USE,
 * INSPECT or TEST mode. createDirectory hands the configuration and a DefaultUserDirectoryCreator
 * to the shared loader. The creator resolves the class from the "class" property and calls its
 * (Configuration, PrincipalType.Registry, Mode) constructor.
 */
package tsi.config;

import com.bralatix.admin.ConfigurableUserDirectory;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tsi.sdk.admin.DefaultTypeRegistry;

public final class UserDirectoryConfig extends ConfiguredElement {
	
	/**
	 * Holds one mode, fixed at construction, and passes it to every directory it creates.
	 */
	private static final class DefaultUserDirectoryCreator implements ObjectCreator<UserDirectory> {
			
		private final UserDirectory.Mode mode;
		
		public DefaultUserDirectoryCreator(UserDirectory.Mode mode) {
			this.mode = mode;
		}
		
		@Override
		public final Class<UserDirectory> getType() {
			return UserDirectory.class;
		}
		
		@Override
		public final UserDirectory create(Configuration config) throws InstantiationException, InvocationTargetException, IllegalAccessException {
		
			// The loaded class must declare a constructor with exactly these three parameter
			// types, in this order.
			final Constructor<? extends UserDirectory> constructor = ObjectLoadingUtil.getConstructor(
				config,
				ObjectLoadingUtil.loadClass(config, UserDirectory.class, ConfigurableUserDirectory.class, "class"), //$NON-NLS-1$
				new Class<?>[] { Configuration.class, PrincipalType.Registry.class, UserDirectory.Mode.class });
			
			// Each created directory gets its own new DefaultTypeRegistry.
			return constructor.newInstance(config, new DefaultTypeRegistry(), mode);
		}
	}

	public UserDirectoryConfig(Configuration config) {
		super(config);
	}

	/**
	 * The three create methods differ only in the mode passed to createDirectory.
	 */
	public final UserDirectory createDirectoryForCurrent(){
		return createDirectory(UserDirectory.Mode.USE);
	}
	
	public final UserDirectory createDirectoryForInspection(){
		return createDirectory(UserDirectory.Mode.INSPECT);
	}
	
	public final UserDirectory createDirectoryForTesting(){
		return createDirectory(UserDirectory.Mode.TEST);
	}
	
	public final UserDirectory createDirectory(UserDirectory.Mode mode) {
		return AbstractConfiguredElementFactory.initLoader().createConfiguredObject(this.getConfiguration(), new DefaultUserDirectoryCreator(mode));
	}
}
