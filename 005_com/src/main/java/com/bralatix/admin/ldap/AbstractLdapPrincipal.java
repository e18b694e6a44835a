/*
 * Base for LDAP-backed user and group principals. It ties each principal to an LdapType and reads
 * live attributes for the principal's distinguished name through that type's connector. It also
 * declares the directory-side membership hooks that concrete principals fill in. Subclasses supply
 * the distinguished name, the attribute loading and the membership lookups, and the shared code
 * here routes attribute reads and the testing flag through getType().
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;

import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.UserPrincipal;

public abstract class AbstractLdapPrincipal extends UserPrincipal
  implements HasLdapAttributes {	
  
  /**
   * Case-insensitive; captures the shortest text after cn= up to the next comma, dropping an
   * optional pair of surrounding quotes.
   */
  private static final Pattern CN  = Pattern.compile("cn=\"?(.*?)\"?,", Pattern.CASE_INSENSITIVE);
  
  /**
   * Returns the first cn value in a DN, or null when no cn= is followed by a comma:
   * "CN="Sales",ou=groups" gives Sales, while "cn=Sales" on its own gives null.
   */
  public static final String dn2cn(String dn) {
    String cn = null;
    Matcher m = CN.matcher(dn);
    if (m.find()) {
      cn = m.group(1);
    }
    return cn;
  }
  
  public AbstractLdapPrincipal(LdapType ldapType, 
                               String id, 
                               Principal_.ObjectTypeImpl objectType, 
                               String encoding) {
    super(ldapType, id, objectType, encoding);
  }
  
  /**
   * The cast holds because the constructor only accepts an LdapType.
   */
  @Override
  public final LdapType getType() {
    return (LdapType)super.getType();
  }
  
  public abstract String getDistinguishedName();
  
  /** 
   * Set the given attributes on this instance.
   * 
   * @param attributes The attributes, if already loaded; should be a complete set of its attributes
   * and related associations (memberOf and so forth)
   */
  public abstract void setAttributes(LdapAttributes attributes);
  
  /**
   * Queries the directory on every call by distinguished name, with no query options set, rather
   * than reusing attributes held on the instance.
   */
  @Override
  public final LdapAttributes getLdapAttributes(String[] attributes) {
    return getType().getLdapConnector().getAttributesOf(getDistinguishedName(), 
                                                        attributes, 
                                                        EnumSet.noneOf(LdapQueryOption.class));
  }
  
  @Override
  protected final boolean hasBackingData() {
    return true;
  }
  
  @Override
  protected final boolean isForTesting() {
    return getType().getUserDirectory().isForTesting();
  }
  
  // Implementations fill in the directory-side membership relations through the following.
  protected abstract void getLdapMembers(Collection<? super Principal> members);
  protected abstract boolean isLdapMember(Principal principal);
  
  // All of these principals must be LdapPrincipals.
  protected abstract void getLdapMemberOf(Collection<? super Principal> memberOf); 
  
  protected abstract boolean isLdapMemberOf(LdapPrincipal groupOrGroupRef);
  
  @Override
  protected abstract void getMembersInternalImpl(Context context,
                                                 Collection<? super Principal> members,
                                                 boolean enforcePermissions);
}
