/*
 * Extends PrincipalType and forwards lookup, replacement, email completion and principal creation
 * to the PrincipalType returned by delegate(). The wrapper keeps its own configuration from the
 * superclass constructor and uses it once bootstrap configuration is ready. getConfiguration and
 * toString combine the wrapper's own state with the delegate's.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Set;

/**
* This wraps {@link PrincipalType} and forwards all its methods to the
*    wrapped instance.
*/
public abstract class ForwardingPrincipalType
extends PrincipalType
{
   protected abstract PrincipalType delegate ();

   public ForwardingPrincipalType (final String name)
   {
      // A wrapper built from a name alone starts with an empty configuration for that name.
      // getConfiguration returns it only after bootstrap is ready.
      this(SimpleProperties.getEmptyConfiguration(name));
   }
   public ForwardingPrincipalType (final Configuration properties)
   {
      super(properties);
   }

   //
   // public API
   //

   @Override
   // uses its own configuration once the bootstrap configuration is ready,
   // otherwise the delegate's
   public Configuration getConfiguration ()
   {
      // The choice is made again on every call. The same instance can answer from the delegate
      // during startup and from its own configuration afterwards.
      return BootstrapConfiguration.getInstanceIfReady() == null
            ? delegate().getConfiguration()
            : super.getConfiguration();
   }

   @Override
   public String toString ()
   {
      final StringBuilder ret = new StringBuilder();
      ret.append(getClass().getName());
      ret.append(":").append(getName());
      // The output is the wrapper's class name, a colon and its name, then the delegate's own text
      // in braces, as in Wrapper:name->{<delegate text>}.
      ret.append("->{").append(delegate().toString()).append('}');
      return ret.toString();
   }

   @Override
   public UserDirectory getUserDirectory ()
   {
      return delegate().getUserDirectory();
   }
   @Override
   public Set<Principal> lookup
   (final Context context,
    final Project project,
    final LookupType lookupType,
    final Set<String> searchSet,
    final LookupOptions options)
   {
      return delegate().lookup
            (context, project, lookupType, searchSet, options);
   }
   @Override
   public Set<EmailCompletion> completeEmailAddressesImpl
   (final Context context,
    final String input,
    final int maxResults,
    final boolean includeInactive)
   {
      return delegate().completeEmailAddressesImpl
            (context, input, maxResults, includeInactive);
   }
   @Override
   public Principal findByEmailAddress (final String emailAddress)
   {
      return delegate().findByEmailAddress(emailAddress);
   }

   @Override
   public UniquePrincipalLookupResult findReplacementForUser
   (final Context context,
    final User user,
    final Set<String> searches)
   {
      return delegate().findReplacementForUser(context, user, searches);
   }
   @Override
   public UniquePrincipalLookupResult findReplacementForGroup
   (final Context context,
    final Principal groupAsPrincipal,
    final Set<String> searches)
   {
      return delegate().findReplacementForGroup
            (context, groupAsPrincipal, searches);
   }
   @Override
   public UniquePrincipalLookupResult findUniqueReplacement
   (final Context context,
    final Principal principal,
    final Set<String> searchSet,
    final LookupType lookupType)
   {
      return delegate().findUniqueReplacement
            (context, principal, searchSet, lookupType);
   }

   /**
    * Resets statistics on the delegate only; nothing is kept by the wrapper itself.
    */
   @Override
   public void resetLookupQueryStatistics ()
   {
      delegate().resetLookupQueryStatistics();
   }

   @Override
   public ManagementScope getManagementScope ()
   {
      return delegate().getManagementScope();
   }

   @Override
   public boolean encodingIsCaseSensitive ()
   {
      return delegate().encodingIsCaseSensitive();
   }

   /**
    * The delegate's protected hooks can be called here because this class is in the same package
    * as PrincipalType, and protected access includes package access.
    */
   @Override
   protected Principal createPrincipalForCustomObjectType
   (final Principal.ObjectType objectType, final String id, final String encoding)
   {
      return delegate().createPrincipalForCustomObjectType
            (objectType, id, encoding);
   }
   @Override
   protected Principal createPrincipalForGroup
   (final Principal.ObjectType objectType, final String id, final String encoding)
   {
      return delegate().createPrincipalForGroup
            (objectType, id, encoding);
   }
   @Override
   protected Principal createPrincipalForRole
   (final Principal.ObjectType objectType, final String id, final String encoding)
   {
      return delegate().createPrincipalForRole
            (objectType, id, encoding);
   }
   @Override
   protected Principal createPrincipalForUser
   (final Principal.ObjectType objectType, final String id, final String encoding)
   {
      return delegate().createPrincipalForUser
            (objectType, id, encoding);
   }

   /**
    * Forwarding this hook too means searches made through the delegate's own findUniqueReplacement
    * and through this wrapper reach the same implementation.
    */
   @Override
   protected UniquePrincipalLookupResult findUniqueReplacementForOneSearchTerm
   (final Context context,
    final Principal principal,
    final String search,
    final LookupType lookupType,
    final LookupOptions options)
   {
      return delegate().findUniqueReplacementForOneSearchTerm
            (context, principal, search, lookupType, options);
   }
}
