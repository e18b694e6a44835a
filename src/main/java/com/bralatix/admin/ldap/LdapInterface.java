/*
 * Declares the operations LdapConnector forwards to a directory backend: admin and user password
 * checks, searches for many entries or one, ranged reads of a single attribute, attribute reads by
 * DN, and dynamic group member queries.
 */
package com.bralatix.admin.ldap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LdapInterface {
	public void setLdapConfig(LdapConfig config);

	public void checkPasswordAsAdmin(String user, String password);

	public void checkPasswordAsUser(String user, String password);

	public LdapAttributes[] findAttributes(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributeNames, final Set<LdapQueryOption> options, int maxResults);

	public LdapAttributes findAttributesSingle(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributeNames, String objectId, final Set<LdapQueryOption> options);

	/**
	 * Appends values to results instead of returning them; LdapConnector counts the additions by
	 * size difference.
	 */
	public void getAttributeByRange(String distinguishedName, String attributeName, Set<LdapQueryOption> options, Collection<Object> results);

	public LdapAttributes getAttributesOf(String distinguishedName, String[] attributeNames, Set<LdapQueryOption> options);

	public LdapAttributes[] getDynamicGroupMembers(LdapMemberURL url, String[] attributeNames, final Set<LdapQueryOption> options);

	/**
	 * By default I report no query stats.
	 */
	public default LdapQueryStats getQueryStats() {
		// Backends that collect no statistics need not override this.
		return LdapQueryStats.NONE;
	}
}
