package com.bralatix.sdk.admin;

import com.bralatix.sdk.Project;

import java.util.stream.Stream;

/**
 * The permissions manager gives permissions for the system (server-wide) and projects on a per-user basis.
 * The actual permission check is done via the {@link Permissions} interface for a given user, but this
 * interface defines the query aspects.
 * 
 * @see Permissions
 */
public interface PermissionsManager
extends UserDirectoryComponent
{
  /**
   * Fixed component name for this directory component; changing it changes how the component is
   * looked up by name.
   */
  @Override
  default public String getName() {return "permissions_manager";}

  /**
   * Return all principals that have the given permission in a project.
   *
   * @param permission
   *   Type of permission requested.
   * @param project
   *   Project being requested.
   * 
   * @return
   *   Stream of the principals that have permission.
   */
  Stream<? extends Principal> getPrincipals (Permission permission, Project project);

  /**
   * Form of getPrincipals without a project, as used for server-wide permissions.
   */
  Stream<? extends Principal> getPrincipals (Permission permission);

  /**
   * Get all permissions for a principal.
   *
   * @return
   *   Summary of all the permissions for the principal.
   */
  Permissions getPermissions(Principal principal);

}
