/*
 * Builds principal encoding parts from LDAP attributes out of three pieces: the type's own name,
 * an object type, and an id that each subclass extracts from the attributes through getId. The
 * boolean overload maps true to GROUP and false to USER.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.admin.CachingPrincipalType;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;

public abstract class AbstractLdapType extends CachingPrincipalType {

  public final PrincipalEncodingParts getPrincipalEncodingParts(LdapAttributes attrs, boolean isGroup) {
    return getPrincipalEncodingParts(attrs,
        isGroup ? Principal.StandardObjectType.GROUP : Principal.StandardObjectType.USER);
  }

  public final PrincipalEncodingParts getPrincipalEncodingParts(LdapAttributes attrs,
      Principal.ObjectType objectType) {
    return DefaultPrincipalEncodingParts.forParts(getName(), objectType, getId(attrs));
  }

  public abstract String getId(LdapAttributes attrs);
}
