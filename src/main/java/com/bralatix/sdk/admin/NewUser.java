/*
 * An admin operation whose submit creates a User and returns it, or throws UserCreationException
 * or AuthenticationException.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;

public interface NewUser extends AdminOperation<User, UserCreationException> {
	@Override
	User submit() throws UserCreationException, AuthenticationException;
}
