/*
 * Handles the Active Directory variant registered as "vds", whose ids are VirtualDirectoryName
 * instances built from LDAP distinguished names. getADIDForDN searches under the lookup DN by
 * distinguishedName and builds the id from the found attributes, falling back to the raw DN when
 * nothing is found. getId returns an entry's LDAP name, the same form createADIDForID accepts.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.log.Debug;

import java.util.EnumSet;

public class VirtualDirectoryType extends ActiveDirectoryType {

	public static final String NAME = "vds";

	public VirtualDirectoryType(Configuration config, UserDirectory directory)
	{
		super(config, directory);
	}

	@Override
	public ActiveDirectoryID getADIDForDN(String ldapName)
	{
		LdapConnector connector = getLdapConnector();

		// search using the distinguishedName
		String dnSearch = ldap.getLookupDN();
		// The query is made with FAIL_SILENTLY, and a null result is treated as no match.
		LdapAttributes attrs = connector.findAttributesSingle(dnSearch,
			ImmutableList.of(new SimplestLdapQueryFilterArgument("distinguishedName", ldapName)),
			ldap.getActiveDirectoryAttributes(), ldapName, EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
		if (attrs == null) {
			// no match, so fall back to a name built from the DN alone
			Debug.extidentity.println("VirtualDirectoryName.fromMemberName: couldn't find ", ldapName, " using ", dnSearch);
			return new VirtualDirectoryName(this, ldapName);
		}

		Debug.extidentity.println("VirtualDirectoryName.fromMemberName: searching using distinguishedName: ", ldapName);
		return VirtualDirectoryName.createInstance(this, attrs);
	}


	@Override
	public ActiveDirectoryID createADIDForID(String id)
	{
		return new VirtualDirectoryName(this, id);
	}


	@Override
	public ActiveDirectoryID createADIDForAttributes(LdapAttributes attrs)
	{
		return VirtualDirectoryName.createInstance(this, attrs);
	}


	@Override
	public String getId(LdapAttributes attrs)
	{
		// The id is the entry's LDAP name, so it round-trips through createADIDForID.
		return attrs.getLdapName();
	}


	public ActiveDirectoryID createInvalidInstance(String id)
	{
		return VirtualDirectoryName.createInvalidInstance(this, id);
	}

}
