package com.bralatix.admin.ldap;

/**
 * Lets callers fetch named attributes without knowing how the entry is located.
 */
public interface HasLdapAttributes {

  /**
   * Get the LDAP attributes for this instance.
   * 
   * @param attributes the names of the attributes to retrieve
   * @return the attributes
   */
  LdapAttributes getLdapAttributes(String[] attributes);
}
