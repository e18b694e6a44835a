/*
 * Creates an LdapSource only when the form's properties name a target named user account whose
 * principal exposes LDAP attributes. With no such user, or with a principal of another kind, it
 * returns null instead of a source.
 */
package tsi.sdk.data;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.User_;

public class LdapSourceFactory extends DataSourceFactory {

	@Override
	public DataSource createSource(Context context, GetProperty config, FormDefinition definition) {
		User_ user = UserSourceFactory.getTargetNamedUserAccount(definition.getFormProperties());
		if (user == null) {
			return null;
		}
		
		Principal principal = user.getPrincipalImpl();
		if (principal instanceof HasLdapAttributes) {
			HasLdapAttributes ldap = (HasLdapAttributes)principal;
			return new LdapSource(context, this.getConfiguration(), definition, ldap);
		} else {
			return null;
		}
	}

}
