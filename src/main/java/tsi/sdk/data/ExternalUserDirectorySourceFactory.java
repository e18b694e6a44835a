/*
 * Decides whether a form gets an ExternalUserDirectorySource: it resolves the target named user
 * account from the form properties, takes that user's principal, and builds a source only when the
 * principal's type is external.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.User_;

public final class ExternalUserDirectorySourceFactory extends DataSourceFactory {

	public ExternalUserDirectorySourceFactory(Configuration sourceFactoryConfig) {
		super(sourceFactoryConfig);
	}

	@Override
	public final ExternalUserDirectorySource createSource(Context sourceContext,
			GetProperty sourceConfiguration, FormDefinition formDef) {
		
		// check to see if this is a user-based service and the principal is external
		User_ user = UserSourceFactory.getTargetNamedUserAccount(formDef.getFormProperties());
		// Null comes back for no target user, a user without a principal, or a non-external
		// principal, so callers must handle a missing source.
		if (user == null) {
			return null;
		}
		else {
			Principal userPrincipal = user.getPrincipalImpl();
			if (userPrincipal == null) {
				return null;
			}
			else if (userPrincipal.getType().isExternal()) {
				return new ExternalUserDirectorySource(sourceContext, getConfiguration(), formDef, userPrincipal);
			}
			else {
				return null;
			}
		}
	}
}
