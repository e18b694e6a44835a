/*
 * Declares the password-policy operations: a boolean check and an exception-throwing check of a
 * candidate password, each with and without a user, random password generation at a requested
 * length, and readable rule descriptions for a user.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.admin.IllegalPasswordException;

import core.traction.journal.atom.User_;

import java.util.List;

public interface PasswordRules {
	boolean checkQ( String password ) throws IllegalArgumentException;
	void checkX( String password ) throws IllegalPasswordException, IllegalArgumentException;
	
	String generateRandomPassword( int length );
	
	boolean checkQ( User_ user, String password ) throws IllegalArgumentException;
	void checkX( User_ user, String password ) throws IllegalPasswordException, IllegalArgumentException;
	
	String generateRandomPassword( User_ user, int length );

	/**
	 * @return a list of descriptive strings of password rules
	 */
	List<String> getDescriptions(User_ user);
}
