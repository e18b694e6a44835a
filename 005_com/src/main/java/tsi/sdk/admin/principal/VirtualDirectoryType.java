/*
 * Resolves Virtual Directory principals keyed by distinguished name. getADIDForDN searches for the
 * entry by DN and returns a name with or without attributes, depending on whether the search found
 * it. The other factory methods wrap an id or attributes directly, and getId returns the LDAP
 * name, so the id and the DN are the same value.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.util.log.Debug;

import java.util.EnumSet;

public class VirtualDirectoryType extends ActiveDirectoryType {

	public final static String NAME = "vds";

    public VirtualDirectoryType() {}

    @Override
    public ActiveDirectoryID getADIDForDN(final String ldapName) {
        final LdapConnector connector = getLdapConnector();
        String dnSearch = ldap.getLookupDN();
        // Searches under the lookup DN with a distinguishedName equality filter; FAIL_SILENTLY
        // makes a miss give null, which the next branch handles.
        final LdapAttributes attrs = connector.findAttributesSingle(dnSearch, ImmutableList.of(new SimplestLdapQueryFilterArgument("distinguishedName",ldapName)), ldap.getActiveDirectoryAttributes(), ldapName, EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
        if(attrs==null) {
            // couldn't find, fall back to an instance without attributes
            Debug.extidentity.println("VirtualDirectoryName.fromMemberName: couldn't find ",ldapName," using ",dnSearch);
            // A bare instance still works, since findAttributes can query by name later.
            return new VirtualDirectoryName(this, ldapName);
        } else {
            Debug.extidentity.println("VirtualDirectoryName.fromMemberName: searching using distinguishedName: ",ldapName);
            return VirtualDirectoryName.createInstance(this, attrs);
        }
    }

    @Override
    public ActiveDirectoryID createADIDForID(final String id) {
        return new VirtualDirectoryName(this, id);
    }

    @Override
    public ActiveDirectoryID createADIDForAttributes(final LdapAttributes attrs) {
        return VirtualDirectoryName.createInstance(this,attrs);
    }

    @Override
    public String getId(final LdapAttributes attrs) {
        // Same value VirtualDirectoryName.getId returns, keeping ids consistent.
        return attrs.getLdapName();
    }

    public ActiveDirectoryID createInvalidInstance(final String id) {
        return VirtualDirectoryName.createInvalidInstance(this, id);
    }

}
