/*
 * Declares the directory component that gives the Permissions view for a principal and lists the
 * principals holding a permission, with or without a project argument.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Project;

import java.util.List;

public interface PermissionsManager extends UserDirectoryComponent {
	public abstract Permissions getPermissions(Principal principal);
	public abstract List<? extends Principal> getPrincipals(Permission permission);
	public abstract List<? extends Principal> getPrincipals(Permission permission, Project project);
}
