package com.bralatix.sdk.config;

import com.bralatix.admin.ConfigurableUserDirectory;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;

/**
 * Abstraction for the different ways to create instances of components
 * related to a ConfigurableUserDirectory.
 */
public interface UserDirectoryComponentFactory {

    /**
     * Creates a new component instance for the specified user directory, using the
     * latest configuration values.
     *
     * @param addToCache whether or not the instance should be added to the app cache or not
     * @return an instance of the specified class
     */
    public <C extends UserDirectoryComponent> C getInstance(ConfigurableUserDirectory configurableDirectory, Class<? extends C> componentClass, boolean addToCache);

    /**
     * Default principal mapper implementation. By contract, the same principalMapper instance for a user directory
     * should be returned if called again with the same UserDirectory (i.e. should be cached and re-used).
     *
     * @param userDirectory the directory being configured
     * @return the default PrincipalMapper instance
     */
    public PrincipalMapper getDefaultPrincipalMapperInstance(UserDirectory userDirectory);

    /**
     * Looks up a metadata collection type by its name.
     */
    PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String name);
}
