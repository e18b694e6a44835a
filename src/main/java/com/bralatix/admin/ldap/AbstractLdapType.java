package com.bralatix.admin.ldap;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.CachingPrincipalType;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;

public abstract class AbstractLdapType extends CachingPrincipalType {

	protected final LdapConfig ldap;

	protected final LdapConnector connector;

	public AbstractLdapType(Configuration config, UserDirectory dir, LdapConfig ldapConfig) {
		super(config, dir);
		this.ldap = ldapConfig;
		// The connector is derived from the directory and this type's config at construction and
		// kept for the life of the type.
		this.connector = LdapConnector.getInstance(dir, ldapConfig);
	}

	public final PrincipalEncodingParts getPrincipalEncodingParts(LdapAttributes attrs, boolean isGroup) {
		// A boolean flag maps only to USER or GROUP; other object types need the second overload.
		return getPrincipalEncodingParts(attrs, isGroup ? Principal.StandardObjectType.GROUP : Principal.StandardObjectType.USER);
	}

	public final PrincipalEncodingParts getPrincipalEncodingParts(LdapAttributes attrs, Principal.ObjectType objectType) {
		return DefaultPrincipalEncodingParts.forParts(getName(), objectType, getId(attrs));
	}

	/**
	 * Return the external id for the specified LDAP attributes which pertain to a principal
	 * maintained by this Type.
	 *
	 *
	 * @param attrs the attributes
	 * @return the external id
	 */
	public abstract String getId(LdapAttributes attrs);

	/**
	 * Get the connector for this type.
	 *
	 * @return ldap connector
	 */
	public final LdapConnector getLdapConnector() {
		return this.connector;
	}

	public final LdapConfig getLdapConfig() {
		return this.ldap;
	}

	/**
	 * LDAP principal encodings are not case sensitive.
	 *
	 * @return false
	 */
	@Override
	public final boolean encodingIsCaseSensitive() {
		// Encodings compare case-insensitively, matching LDAP names, so ids differing only in case
		// refer to the same principal.
		return false;
	}

	@Override
	public void resetLookupQueryStatistics() {
		this.getLdapConnector().getLdapQueryStats().reset();
	}
	
	@Override
	protected String getExternallyManagedPasswordMessage() {
		// allow admins specify a message in the User Directory settings
		String configured = getConfiguredExternallyManagedPasswordMessage();
		// Blank covers null, empty and whitespace-only settings, and all of these fall back to the
		// localized default message.
		if (StringUtils.isBlank(configured)) {
			return i18n.core("setting_userdirectory_ldap_change_password_msg_default");
		}
		return configured;
	}
}
