/*
 * A boolean field that is true when the user viewing an entry belongs to the user set of another
 * configured field. That other field is looked up by name on each evaluation through the entry
 * field factory, and only a UserRoleEntryField can supply users. When requires_named_user_account
 * is set, users without a named account get no value, cannot select the field in filter search,
 * and match no entry with it.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;

import java.io.PrintWriter;

public final class RequestingUserMatchEntryField extends EntryField
{
   private static final String PROP_NAME_USERS_ENTRY_FIELD_NAME =
         "users_entry_field";

   private static final String PROP_NAME_REQUIRES_NAMED_USER_ACCOUNT =
      "requires_named_user_account";

   /**
    * Name of the field whose users are checked against the requesting user.
    */
   private volatile String usersEntryFieldName;

   /**
    * Defaults to false, so without the property every user passes the account check.
    */
   private volatile boolean requiresNamedUser;

   
   @Override
   public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream)
   {
      if (requireNonEmptyProperty(PROP_NAME_USERS_ENTRY_FIELD_NAME, testConfig, errorStream))
         return true;

      return false;
   }


   @Override
   public final void setConfiguration(Configuration config)
   {
      super.setConfiguration(config);

      // Unlike the flag below, this load passes no default.
      this.usersEntryFieldName = SimpleProperties.loadString(config, PROP_NAME_USERS_ENTRY_FIELD_NAME);

      this.requiresNamedUser =
         SimpleProperties.loadBoolean(
            config,
            PROP_NAME_REQUIRES_NAMED_USER_ACCOUNT,
            false);
   }

   @Override
   public final ValueSet<Boolean> getValues(Entry entry)
   {
      return createDefaultValueSetForBoolean(getMatchValue(entry));
   }

   @Override
   protected ValueDifferences<Boolean> getSupportedDifferences(
         Entry current,
         Entry previous)
   {
      return getDefaultSupportedDifferences(
         getValues(current),
         getValues(previous));
   }
   
   @Override
   public final SearchValue<?> getFilterSearchTermValue(
      Context context, 
      String filterSearchTermValueText)
   {
      // The user fails the account requirement, so this value rejects every entry and nothing
      // matches.
      if (!meetsNamedUserAccountRequirement(context))
      {
         return new SimpleStaticValue<String>(filterSearchTermValueText)
         {
            @Override
            public final boolean isFilterSearchTermMatch(
                     Entry entry, 
                     TextSearchMatchType matchType,
                     boolean caseSensitive)
            {
               return false;
            }
         };
      }
         
      // The filter text is parsed as a boolean, with false given as the fallback.
      return 
         new BooleanValue(
            NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
   }
   
   @Override
   public final boolean isFilterSearchSelectable(Context context)
   {
      // Both the inherited check and the account requirement must pass.
      if (!super.isFilterSearchSelectable(context))
         return false;
      
      return meetsNamedUserAccountRequirement(context);
   }
   
   private final Boolean getMatchValue(Entry entry)
   {
      // Returning null here means no value at all, which differs from the FALSE returned when no
      // user set can be found.
      if (!matchesRequiredType(entry))
         return null;
      
      if (!meetsNamedUserAccountRequirement(entry.getContext()))
         return null;

      return getMatchUserValue(entry);
   }

   private final Boolean getMatchUserValue(Entry entry)
   {
      UserSet users = getUsersEntryFieldValue(entry);

      // FALSE covers both an unknown field name and a field that is not a UserRoleEntryField.
      if (users == null)
      {
         return Boolean.FALSE;
      }

      // Membership is tested against the context's current user, so the same entry can give
      // different results for different viewers.
      return
         users.contains(
               entry.getContext().getUser());
   }

   private final boolean meetsNamedUserAccountRequirement(Context context)
   {
      // When the flag is off, every user passes.
      if (this.requiresNamedUser)
      {
         if (context.getUser().isNamedAccount())
            return true;
         
         return false; 
      }
      
      return true;
   }
   
   private final UserSet getUsersEntryFieldValue(Entry entry)
   {
      EntryField usersEntryField =
         ServerConfiguration
            .getInstance()
            .getEntryFieldFactory()
            .getEntryField(this.usersEntryFieldName);

      // Only a UserRoleEntryField supplies users; any other field, or none, gives null.
      if (usersEntryField instanceof UserRoleEntryField)
         return ((UserRoleEntryField)usersEntryField).getUsers(entry);

      return null;
   }
}
