/*
 * Builds a UserSource for the account whose id sits in the form's properties under "userid",
 * taking the namespace from the factory's own configuration. Only named accounts are accepted as
 * targets.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.User_;

public final class UserSourceFactory extends DataSourceFactory {
	public static User_ getTargetNamedUserAccount(GetProperty properties) {
		// A missing "userid" loads as -101, and the account looked up for it still has to pass the
		// named-account check below.
		User_ user = Engine.atoms.getUser(SimpleProperties.loadInt(properties, "userid", -101));
		if (user.isNamedAccount())
			return user;
		else
			return null;
	}

	@Override
	public final DataSource createSource(Context context,
			GetProperty config, FormDefinition definition)
			throws AuthenticationException, ConfigurationException {
		User_ user = getTargetNamedUserAccount(definition.getFormProperties());
		// A null result means the target is not a named account, so no source is built.
		if (user == null)
			throw new ConfigurationException("No target user (or no valid target user) for this UserSourceFactory.");
		// The namespace is null when the factory configuration has no "namespace" property.
		return new UserSource(context, getConfiguration(), definition, user,
				SimpleProperties.loadString(getConfiguration(), "namespace", null));
	}

}
