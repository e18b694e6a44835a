package com.bralatix.sdk.admin;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;

public interface AdminContext {

	/**
	 * Returns a fully qualified URL for the given context string.
	 */
	String fqUrl(String context);

	//try to find a Project in this admin domain by name
	Project getProject(String orkName);

	//get a list of Projects in this admin domain
	Project[] getProjects();

	//try to find a User in this admin domain by user name
	User getUser(String userName);

	//get the Users in this admin domain
	Iterable<? extends User> getUsers();

	//get the Users in this admin domain, optionally sorted
	Iterable<? extends User> getUsers(boolean isSorted);

	//get the principal type for the given identifier
	PrincipalType getRawPrincipalType(String fcn_name);

}
