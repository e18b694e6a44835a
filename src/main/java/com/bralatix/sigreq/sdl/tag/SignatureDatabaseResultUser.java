/*
 * User tag that resolves a user from the current JDBC query row by the encoded principal in its UP
 * column. It returns null when the row, the column value or the user is missing, and also for an
 * inactive user unless the requireActive attribute turns that check off.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryResultColumnValues;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

import core.traction.journal.atom.User_;
import core.traction.sdk.util.UserLookup;

import java.util.Map;

public final class SignatureDatabaseResultUser extends AbstractUserTag {

	public SignatureDatabaseResultUser(Configuration config) {
		super(config);
	}

	protected final User getUser(Scope scope) {
		QueryResultColumnValues currentQueryResult = JdbcUtil.getCurrentQueryResult(scope);
		if (currentQueryResult == null) {
			logMissingObjectWarning(scope, new NullPointerException("result"));
			return null;
		}
		String userPrincipalEncoding = (String) ((Map<?, ?>) currentQueryResult).get("UP");
		if (userPrincipalEncoding == null) {
			logMissingObjectWarning(scope, new NullPointerException("user principal encoding ('UP' column value)"));
			return null;
		}
		// The lookup result passes through invalidToNull before the null check, and a null user
		// returns null without a warning, unlike the two checks above.
		User_ user = HasBasicProperties.invalidToNull(UserLookup.findUserByPrincipalInternal(userPrincipalEncoding));
		if (user == null) {
			return null;
		}
		if (requireActive(scope) && !user.isActive()) {
			return null;
		}
		return user;
	}

	/**
	 * Reads the requireActive attribute through stringToBoolean with true as the default, so
	 * inactive users are filtered unless the tag sets requireActive to false.
	 */
	private final boolean requireActive(Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue("requireActive", scope), true);
	}

}
