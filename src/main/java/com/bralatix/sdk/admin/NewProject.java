/*
 * An admin operation whose submit creates a Project and returns it, or throws
 * ProjectCreationException or AuthenticationException.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;

public interface NewProject extends AdminOperation<Project, ProjectCreationException> {
	@Override
	Project submit() throws ProjectCreationException, AuthenticationException;
}
