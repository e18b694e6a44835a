/*
 * Builds an LdapSource for the target user account named in the form's properties, but only when
 * that user's principal implementation carries LDAP attributes. In every other case createSource
 * returns null, so callers must handle the absence of a source.
 */
package tsi.sdk.data;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.User_;

public class LdapSourceFactory extends DataSourceFactory {

   public LdapSourceFactory(Configuration config) {
      super(config);
   }

   @Override
   public LdapSource createSource(Context context,
         GetProperty formSourceConfig, FormDefinition form) {
      final User_ user =
            UserSourceFactory.getTargetNamedUserAccount(form.getFormProperties());

      // There is no target user, so there are no attributes to read.
      if (user == null) {
         return null;
      }

      final Principal principal = user.getPrincipalImpl();
      // Any principal without LDAP attributes also yields null.
      if (principal instanceof HasLdapAttributes hasLdap) {
         return new LdapSource(context, getConfiguration(), form, hasLdap);
      }

      return null;
   }

}
