/*
 * Loops over entry fields, choosing the source from the type attribute: "filters" yields the
 * context's filter entry fields, optionally narrowed by group, and any other value yields the
 * selectable entry fields. For each field, the loop base first records it as the current
 * configured element, then the field adjusts the scope itself.
 */
package com.bralatix.sdk.config.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class used for loops that operate on entry fields.
 */
public class ConfigEntryFields extends ConfiguredElementsTag<EntryField>
{
  protected static final String ATTR_TYPE = "type";
  protected static final String ATTR_FILTER_GROUPS_INCLUDE = "filter_groups_include";
  protected static final String ATTR_FILTER_GROUPS_EXCLUDE = "filter_groups_exclude";

  protected static final EntryFieldFactory entryFieldFactory()
  {
    return ServerConfiguration.getInstance().getEntryFieldFactory();
  }

  protected String getEntryFieldsType(Scope scope)
  {
    return getAttributeValue(ATTR_TYPE, scope, "selectable");
  }

  @Override
  protected Iterable<? extends EntryField> getValues(Scope scope, Scope sourceScope)
  {
    // Any type other than "filters", including unknown values and the default "selectable", falls
    // through to the selectable fields.
    if ("filters".equals(getEntryFieldsType(scope)))
    {
      return getFilterEntryFields(scope);
    }

    return getAllEntryFields(scope);
  }

  protected final Iterable<EntryField> getFilterEntryFields(Scope scope)
  {
    Iterable<EntryField> allFilterEntryFields = entryFieldFactory().getFilterEntryFields(scope.getContext());

    Predicate<EntryField> entryFieldFilter = getEntryFieldFilter(scope);

    // A null predicate means no narrowing, so the unfiltered Iterable is returned as is.
    if (entryFieldFilter == null)
    {
      return allFilterEntryFields;
    }

    // Iterables.filter returns a lazy view, so the predicate runs, and may log warnings, each time
    // the loop iterates.
    return Iterables.filter(allFilterEntryFields, entryFieldFilter::test);
  }

  protected Predicate<EntryField> getEntryFieldFilter(Scope scope)
  {
    String groupsToInclude = getAttributeValueTrimmedOrNull(ATTR_FILTER_GROUPS_INCLUDE, scope);

    // The include attribute wins: when it is present, the exclude attribute is never read.
    if (groupsToInclude != null)
    {
      // A value of "*" includes every group, which is the same as no filter.
      if ("*".equals(groupsToInclude.trim()))
      {
        return null;
      }
      else
      {
        Set<String> groupNames = new LinkedHashSet<String>();
        NativeTypeConversion.stringToList(groupsToInclude, groupNames);
        return getGroupFilter(groupNames);
      }
    }
    else
    {
      groupsToInclude = getAttributeValueTrimmedOrNull(ATTR_FILTER_GROUPS_EXCLUDE, scope);

      if (groupsToInclude == null)
      {
        return null;
      }
      else
      {
        Set<String> groupNames = new LinkedHashSet<String>();
        NativeTypeConversion.stringToList(groupsToInclude, groupNames);
        // Negating also flips the result for fields without a filter group, so those fields pass
        // an exclude list while an include list drops them.
        return getGroupFilter(groupNames).negate();
      }
    }
  }

  protected Iterable<EntryField> getAllEntryFields(Scope scope)
  {
    return entryFieldFactory().getSelectableEntryFields();
  }

  @Override
  protected void modifyScopeForElement(Scope scope, EntryField configuredField)
  {
    configuredField.modifyScope(scope);
  }

  /**
   * The predicate matches a field only when its filter group's name is in the set; for example,
   * with {"a","b"} a field in group "c" fails.
   */
  protected final Predicate<EntryField> getGroupFilter(Set<String> allowedGroupNames)
  {
    return configuredField ->
    {
      Configuration group = configuredField.getFilterGroup();
      if (group == null)
      {
        Debug.logWarning("The entry field " + configuredField + " is selectable "
          + "as a filter, but did not provide a filter group Configuration "
          + "(usually via the filter_group= configuration property).");
        return false;
      }

      return allowedGroupNames.contains(group.getName());
    };
  }
}
