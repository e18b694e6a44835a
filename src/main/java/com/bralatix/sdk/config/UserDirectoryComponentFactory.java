package com.bralatix.sdk.config;

import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;

import java.util.List;

/**
 * Builds and loads user directory components such as permissions, login managers and
 * authenticators from configuration.
 */
public interface UserDirectoryComponentFactory
{
    /**
     * Load a PermissionsManager based on its configuration.
     *
     * @param userDirectory the UserDirectory to which to assign the PermissionsManager; may not be {@code null}.
     * @return the PermissionsManager; not {@code null} once successfully initialized.
     */
    PermissionsManager loadPermissionsManager(UserDirectory userDirectory);

    /**
     * Load a LoginManager based on its configuration.
     *
     * @param userDirectory the UserDirectory in which this LoginManager will participate; may not be {@code null}.
     * @return the LoginManager; not {@code null} once successfully initialized.
     */
    LoginManager loadLoginManager(UserDirectory userDirectory);

    /**
     * Load an Authenticator based on its configuration.
     *
     * @param userDirectory the UserDirectory in which this Authenticator will participate; may not be {@code null}.
     * @return the Authenticator; not {@code null} once successfully initialized.
     */
    Authenticator loadAuthenticator(UserDirectory userDirectory);

    /**
     * Load the LoginManagers for a list of userdirectory prefixes
     *
     * @param parentDirectory the parentUserDirectory to which the check should aplly
     * @param prefixes a comma separated list of prefixes
     * @return the LoginManagers; not {@code null} once successfully initialized.
     */
    List<LoginManager> loadSubLoginManagers(UserDirectory parentDirectory, String prefixes);

    /**
     * Load the Authenticator for a list of userdirectory prefixes
     *
     * @param parentDirectory the parentUserDirectory to which the check should apply
     * @param prefixes a comma separated list of prefixes
     * @return the Authenticator; not {@code null} once successfully initialized.
     */
    List<Authenticator> loadSubAuthenticators(UserDirectory parentDirectory, String prefixes);

    /**
     * Create an instance of a UserDirectoryComponent based on its type.
     *
     * @param userDirectory the UserDirectory in which this component will participate; may not be {@code null}.
     * @param classType the type of UserDirectoryComponent to create; may not be {@code null}.
     * @param name the name that the UserDirectoryComponent should have; may not be {@code null}
     * @return the instance of the given type.
     */
    <C extends UserDirectoryComponent> C createComponent(UserDirectory userDirectory, Class<C> classType, String name);

    /**
     * Get the {@link PrincipalMapper} configured for the given UserDirectory.
     *
     * @param ud the UserDirectory for which to get the PrincipalMapper; may not be {@code null}.
     * @return the configured PrincipalMapper; {@code null} if none is configured.
     */
    PrincipalMapper getDefaultPrincipalMapperInstance(UserDirectory ud);

    /**
     * Get the PrincipalMetadataCollectionType with the given name.
     *
     * @param name the name of the principal metadata collection type for which to get with the given name; may not be
     *             {@code null}.
     * @return the found PrincipalMetadataCollectionType; {@code null} if not found.
     */
    PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String name);
}
