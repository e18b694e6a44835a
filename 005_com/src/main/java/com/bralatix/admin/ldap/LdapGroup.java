package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.admin.principal.Principal_;

/**
 * Specialized LDAP Principal representing a Group from LDAP.
 */
public class LdapGroup extends LdapPrincipal
{
   public LdapGroup( final LdapType type, final String id, final String encoding )
   {
      super( type, id, Principal_.ObjectTypeImpl.GROUP, encoding );
   }
   
   /**
    * Groups keep no attributes.
    */
   @Override
   public void setAttributes( final LdapAttributes attrs )
   {
   }
   
   /**
    * Groups have no account name.
    */
   @Override
   public String getDefaultAccountName()
   {
      return null;
   }
   
   /**
    * Maps the DN to a common name.
    */
   @Override
   public String getName()
   {
      // The common name is derived on first call and cached; the id never changes, so the cache
      // stays valid.
      if (cn == null) {
         cn = dn2cn( getDistinguishedName() );
      }
      return cn;
   }
   
   /**
    * Use the ID as the DN since we support DNs as IDs.
    */
   @Override
   public String getDistinguishedName()
   {
      return getId();
   }

   @Override
   public boolean isGroup()
   {
      return true;
   }

   /**
    * Contains check can be slower than ideal because check for membership
    * in a group may require the members to be loaded.
    */
   @Override
   public boolean contains( final Principal other, final Set<Object> skip )
   {
      boolean retval = false;
      if ( other instanceof LdapPrincipal )
      {
         // A group contains itself; principals that aren't LDAP principals are never contained.
         if ( equals( other ) )
         {
            retval = true;
         }
         else
         {
            retval = containsLdapPrincipal( (LdapPrincipal)other );
         }
      }
      return retval;
   }
   
   
   @Override
   public final void checkValidForUserX( final User user )
      throws IllegalPrincipalUserMappingException
   {
      // cannot map a group to any user of any specific class
      checkUserNotGroupX();
   }


   /**
    * Returns the available users for a group that include all of the
    * users considered "members" of the LDAP group.
    * 
    * @return the available users for a group
    */
   @Override
   public final Set<Principal> getAvailableMembersInternal()
   {
      final Set<Principal> results = new LinkedHashSet<>();
      getLdapMembers( results );
      return results;
   }


   /**
    * Updates the specified collection to include all of the
    * users considered "members" of the LDAP group.
    * 
    * @param results
    *        collection to modify.
    */
   @Override
   protected final void getMembersInternalImpl( final Context context, 
                                                final Collection<? super Principal> results,
                                                final boolean enforcePermissions )
   {
      getLdapMembers(results);
   }

   
   /* Nothing to preload; members are loaded on first use
    */
   @Override
   protected final void onPreLoad()
   {
   }
   
   @Override
   protected final boolean isLdapMember( final Principal principal )
   {
      getLdapMembers( null );
      // Members are loaded first so groupMembers is not null here.
      return groupMembers.contains( principal );
   }
   
   /** 
    * Fill a collection with LDAP members of this group.
    * The members are loaded once, including nested groups
    * if nested group search is enabled.
    */
   @Override
   protected synchronized void getLdapMembers( final Collection<? super Principal> members )
   {
      // Members load once per instance and are then cached for its lifetime; synchronized so
      // concurrent callers don't load twice or see a partly filled set.
      if ( groupMembers == null )
      {
         groupMembers = new HashSet<Principal>();
         final boolean recurse = searchNestedGroups();
         loadLdapMembers( groupMembers, recurse );
      }
      // A null collection only triggers the load.
      if ( members != null )
      {
         members.addAll( groupMembers );
      }
   }
   
   private final boolean containsLdapPrincipal( final LdapPrincipal other )
   {
      // 1: membership is checked from the member's side
      if ( getType().getLdapConfig().getGroupMembershipSearch() == 1 )
      {
         return other.isLdapMemberOf( this );
      }
      else
      {
         return isLdapMember( other );
      }
   }
   
   private HashSet<Principal> groupMembers = null;
   private String cn = null;
}
