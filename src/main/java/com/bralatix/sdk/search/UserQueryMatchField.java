/*
 * Lists the user fields a query can match, each with a short lowercase key, and decides from a
 * chosen set of fields whether suggestions apply.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.User;

import java.util.Set;

public enum UserQueryMatchField
	implements QueryMatchField<User>
{

	USER_NAME ("name")
	,DISPLAY_NAME ("displayname")
	,EMAIL_ADDRESS_PREFERRED ("preferredemail")
	,EMAIL_ADDRESS_ANY ("otheremail")
	,ORGANIZATION_NAME ("org")
	,DESCRIPTION ("description")
    ,PRINCIPAL_ENCODING ("principalencoding")
	;


	// suggestions require name, display name, an email field, description and organization
	public static final boolean useSuggestions (Set<UserQueryMatchField> matchFields) {
		// Either email field satisfies the email condition.
		if (!(
			matchFields.contains(USER_NAME)
			&& matchFields.contains(DISPLAY_NAME)
			&& (matchFields.contains(EMAIL_ADDRESS_PREFERRED) || matchFields.contains(EMAIL_ADDRESS_ANY))
			&& matchFields.contains(DESCRIPTION)
			&& matchFields.contains(ORGANIZATION_NAME)
		)) {
			return false;
		}
		return true;
	}


	private UserQueryMatchField (String useName) {
		this.useName = useName;
	}

	/**
	 * Returns the lowercase key, not the constant's name().
	 */
	@Override public final String getName() { return useName; }

	private final String useName;

}
