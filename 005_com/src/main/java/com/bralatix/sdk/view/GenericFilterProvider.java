/*
 * Turns a few strings from a subclass into the values a journal request filter needs. The author
 * filter type name is mapped through AuthorFilterType.fromName. The author id spec is resolved to
 * users by the context's SDK factory. Entry types are found in steps: getEntryTypes asks for a
 * spec string, getEntryTypesSpec takes it from the subclass's EntryTypeFilterProvider, either as
 * explicit types or as a type family, and getEntryTypesFromSpec then resolves each comma-separated
 * name against the server's index entry type factory. Subclasses supply only the three abstract
 * hooks.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
* A generic JournalRequest.FilterProvider.
*/

public abstract class GenericFilterProvider
   implements JournalRequest.FilterProvider
{
   /**
    * Used to reach the SDK factory when author ids are resolved.
    */
   public final Context context;
   
   public GenericFilterProvider(final Context context)
   {
      this.context = context;
   }
   
   public JournalRequest.AuthorFilterType getAuthorFilterType()
   {
      final String authorfiltertypename = 
         this.getAuthorFilterTypeName();
      final JournalRequest.AuthorFilterType authorfiltertype = 
         JournalRequest.AuthorFilterType.fromName(authorfiltertypename);
      return authorfiltertype;
   }
   
   protected abstract String getAuthorFilterTypeName();
   
   public Set<User> getCustomAuthors()
   {
      final User[] users = context.getSdkFactory().createUsersFromIds(getAuthorIdsSpec());
      // A null or empty result comes back as null, not as an empty set, so callers must treat null
      // as "no custom authors".
      if (users == null || users.length == 0)
      {
         return null;
      }
      else
      {
         // ImmutableSet.copyOf collapses duplicate users into one.
         return ImmutableSet.copyOf(users);
      }
   }
   
   protected abstract String getAuthorIdsSpec();
   
   public Set<String> getEntryTypes()
   {
      /* This implementation will use the entry types list spec retrieved from
       * getEntryTypesSpec(); subclasses that don't fit this pattern will have
       * to override this method.
       */
      final Set<String> entrytypes = 
         this.getEntryTypesFromSpec(this.getEntryTypesSpec());
      return entrytypes;
   }
   
   protected final Set<String>
   getEntryTypesFromSpec(final String entrytypesspec)
   {
      // A null spec yields null, not an empty set.
      if (entrytypesspec == null)
      {
         return null;
      }
      else
      {
         final Set<String> entrytypenames = new LinkedHashSet<String>();
         final ServerConfiguration config = ServerConfiguration.getInstance();
         final IndexEntryTypeFactory ietf = config.getIndexEntryTypeFactory();
         // Each comma-separated piece is passed to the factory as it stands, with no trimming.
         for (final String entrytypename : entrytypesspec.split(","))
         {
            final IndexEntryType entrytype = 
               ietf.getIndexEntryType(entrytypename);
            // Names the factory cannot resolve are dropped. The canonical name from getName() is
            // stored, so the set holds each type once, in first-seen order.
            if (entrytype != null)
            {
               entrytypenames.add(entrytype.getName());
            }
         }
         return entrytypenames;
      }
   }
   
   protected final String getEntryTypesSpec()
   {
      // The provider from the hook is dereferenced at once, so that hook must not return null.
      return this.getEntryTypeSpecFromEntryTypeFilterProvider(
         this.getEntryTypeFilterProvider());
   }
   
   protected abstract EntryTypeFilterProvider getEntryTypeFilterProvider();
     
   /**
    * The source of entry-type choices: either an explicit list, or a family plus two flags that
    * widen it.
    */
   public static interface EntryTypeFilterProvider
   {
      public String getSpecificTypes();
      public String getFamily();
      public boolean getIncludeSystem();
      public boolean getIncludeNormal();
   }
   
   /* Specific types win; otherwise the spec is derived from the type family */
   protected final String getEntryTypeSpecFromEntryTypeFilterProvider(
      final EntryTypeFilterProvider provider)
   {
      final String specifictypes = provider.getSpecificTypes();
      // A null, empty or whitespace-only list falls through to the family.
      if (StringUtils.isNotBlank(specifictypes))
      {
         return specifictypes;
      }
      else
      {
         return this.getEntryTypesSpecFromTypeFamily(
            provider.getFamily(),
            provider.getIncludeSystem(),
            provider.getIncludeNormal());
      }
   }
  
   /**
    * Maps family and flags to a spec: "normal" becomes "normal,system" when includeSystem is set
    * and "normal" when it is not, and "system" becomes "normal,system" when includeNormal is set
    * and "system" when it is not. Each flag counts only for the other family. Any other family,
    * null included, gives null, and getEntryTypes then returns null.
    */
   protected final String getEntryTypesSpecFromTypeFamily(
      String typefamilyspec, boolean includeSystem, boolean includeNormal)
   {
      if ("normal".equals(typefamilyspec))
      {
         if (includeSystem)
         {
            Debug.sdk.println("[GenericFilterProvider] " + 
               "Defaulting requested index entry types for 'normal' family to 'normal,system'.");
            return "normal,system";
         }
         else
         {
            Debug.sdk.println("[GenericFilterProvider] " + 
               "Defaulting requested index entry types for 'normal' family to 'normal' (system omitted).");
            return "normal";
         }
      }
      else if ("system".equals(typefamilyspec))
      {
         if (includeNormal)
         {
            Debug.sdk.println("[GenericFilterProvider] " + 
               "Defaulting requested index entry types for 'system' family to 'normal,system'.");
            return (
               StringUtil.join(
                  ImmutableList.of(
                     "normal",
                     "system"),
                  ','));
         }
         else
         {
            Debug.sdk.println("[GenericFilterProvider] " + 
               "Defaulting requested index entry types for 'system' family to 'system' (normal omitted).");
            return "system";
         }
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Wraps a fixed type list. Its family is null, so a blank list reaches the final branch of the
    * family mapping and yields no spec at all.
    */
   public static final class SpecificTypesEntryFilterProvider 
      implements EntryTypeFilterProvider
   {
      private final String indexEntryTypesListSpec;
      public SpecificTypesEntryFilterProvider(String indexEntryTypesListSpec)
      {
         this.indexEntryTypesListSpec = indexEntryTypesListSpec;
      }
      public final String getSpecificTypes() 
         { return this.indexEntryTypesListSpec; }
      public final String getFamily() { return null; }
      public final boolean getIncludeSystem() { return false; }
      public final boolean getIncludeNormal() { return true; }
   }
}
