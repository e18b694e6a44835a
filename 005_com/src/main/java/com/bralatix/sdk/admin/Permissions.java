/*
 * Describes the permission query view that PermissionsManager.getPermissions(Principal) returns.
 * It offers checks with or without a project, permission sets, and project lookups filtered by
 * permission and active status. It also holds the code strings that
 * Permission.getServerPermissions and getProjectPermissions decode, and char constants repeating
 * each Permission's code.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;

public interface Permissions {
	String PROJECT_PERMISSIONS = "aorDhFCwedWOcKMRLBbk0XA";
	String SERVER_PERMISSIONS = "lSUpsuvfEPI";

	/**
	 * Each constant must equal the charCode of the matching Permission; for example, C_EDIT and
	 * EDIT are both 'c', so changing a code in one place alone makes them disagree.
	 */
	char
		C_ACCESS = 'a',
		C_READ = 'r',
		C_COMMENT = 'C',
		C_AUTHOR = 'w',
		C_AUTHOR_EMAIL = 'e',
		C_EDIT = 'c',
		C_RECLASSIFY = 'R',
		C_CREATELABEL = 'L',
		C_ERASE = 'X',
		C_ADMINISTER = 'A',
		C_SHARE_READ = 'F',
		C_SHARE_WRITE = 'W',
		C_SHARE_MODIFY = 'M',
		C_ADD_ATTACHMENTS = 'd',
		C_PUBLISH = 'b',
		C_PUBLISH_OWN = 'B',
		C_READ_DRAFTS = 'D',
		C_LOCK = 'k',
		C_EDIT_LOCKED = 'K',
		C_READ_HISTORY = 'h',
		C_READ_OWN = 'o',
		C_EDIT_OWN = 'O',
		C_ERASE_OWN = '0',
		C_LOGIN = 'l',
		C_SERVERADMIN = 'S',
		C_EDIT_STYLESHEET = 'U',
		C_PUB_MODIFY = 'p',
		C_SYS_MODIFY = 's',
		C_USER_SETUP = 'u',
		C_VISIBILITY = 'v',
		C_FEEDBACK_DETAILS = 'f',
		C_EMAIL_OUT = 'E',
		C_EXPORT = 'P',
		C_INVITE = 'I';

	boolean hasPermission(Project project, Permission permission);

	boolean hasAnyPermission(Project project, Set<Permission> permissions);

	boolean hasPermission(Permission permission);

	/**
	 * Stops at the first permission hasPermission(Permission) accepts; an empty set returns false,
	 * and a null set throws NullPointerException.
	 */
	default boolean hasAnyPermission(Set<Permission> permissions) {
		for(Permission perm : permissions) {
			if(hasPermission(perm)) {
				return true;
			}
		}

		return false;
	}

	Set<Permission> getPermissions(Project project);

	Set<Permission> getPermissions();

	Project[] getProjects(Set<Permission> permissions);

	Project[] getProjects(Set<Permission> permissions, ActiveStatusFilter activeStatus);

	Project[] getProjects(Permission permission, ActiveStatusFilter activeStatus);

	Project[] getActiveProjects(Set<Permission> permissions);

	Project[] getActiveProjects(Permission permission);

	boolean hasActiveProject(Permission permission);

	boolean hasAnyActiveProject(Set<Permission> permissions);

	boolean isServerAdmin();
}
