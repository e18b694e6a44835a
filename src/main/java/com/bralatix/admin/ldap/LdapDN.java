/*
 * Wraps an LDAP entry's distinguished name with its account name and whether it is a group. Both
 * constructors end in setAttributes, using attributes either passed in or fetched by DN through
 * the type's connector. getId and getPrincipalEncoding then build identifiers from those fields.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Represent LDAP Distinguished name.
 * Contains additional code to load and get attributes.
 */
public class LdapDN
{
   /**
    * Replaces each non-null element in place with its lowercased string form; null elements stay,
    * and a null list is ignored.
    */
   private final static void toLowerCase( final List<Object> list )
   {
      if (list == null) return;
      for (int i=0; i<list.size(); i++) {
         final Object cur = list.get(i);
         if (cur != null) list.set(i, cur.toString().toLowerCase());
      }
   }

   public LdapDN( final LdapType type, final LdapAttributes attrs )
   {
      this.type = type;
      
      this.dn = attrs.getDistinguishedName();
      setAttributes( attrs );
   }

   public LdapDN( final LdapType type, final String dn )
   {
      this.type = type;
      
      this.dn = dn;
      final LdapAttributes attrs = type.getLdapConnector().getAttributesOf( dn,
                                                                            type.getLdapConfig().getAttributesForLdapDN(),
                                                                            EnumSet.noneOf( LdapQueryOption.class ) );
      setAttributes( attrs );
   }
   
   private void setAttributes( final LdapAttributes attrs )
   {
      final LdapConfig lc = type.getLdapConfig();
      
      this.account = SimpleProperties.loadString( attrs, lc.getAccountKey(), null );
      
      final ArrayList<Object> objectClass = new ArrayList<Object>();
      SimpleProperties.loadList( attrs, lc.getObjectClassKey(), objectClass );
      // Lowercased first so the configured group object class is compared against lowercased
      // values.
      toLowerCase( objectClass );
      isGroup = objectClass.contains( lc.getGroupObjectClass() );
   }
   
   public String getDistinguishedName()
   {
      return dn;
   }
   
   public String getAccount()
   {
      return account;
   }
   
   public String getPrincipalEncoding()
   {
      // For example, a type named "corp" and a user with account "jdoe" gives "corp:u:jdoe".
      return type.getName() + ( isGroup ? ":g:" : ":u:" ) + getId();
   }
   
   public String getId()
   {
      // Groups always use the DN; users use it only when configured, otherwise the account, which
      // is null if that attribute was absent.
      return ( isGroup || type.getLdapConfig().getReferenceUserByDN() ) ? getDistinguishedName() : getAccount();
   }
   
   private final LdapType type;
   
   private final String dn;
   
   private String account;
   
   private boolean isGroup = false;
}
