/*
 * Supplies a generic filter provider's author and entry-type filter settings by reading them from
 * a tag's attributes, each evaluated in the scope given at construction. An explicit author filter
 * type wins; otherwise author ids alone imply the custom type.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.view.GenericFilterProvider;

public final class TagAttributeFilterProvider extends GenericFilterProvider {
  private static final GenericFilterProvider.EntryTypeFilterProvider getTagAttributeEntryTypeFilterProvider(
      Tag tag,
      Scope scope) {
    return new GenericFilterProvider.EntryTypeFilterProvider() {
      @Override
      public final String getSpecificTypes() {
        return tag.getAttributeValue("entrytypesfilter", scope, null);
      }

      @Override
      public final String getFamily() {
        return tag.getAttributeValue("entry_type_filters_family", scope, null);
      }

      @Override
      public final boolean getIncludeSystem() {
        // The boolean attributes use different fallbacks: system entry types default to excluded
        // (false), normal ones to included (true).
        return NativeTypeConversion.stringToBoolean(
            tag.getAttributeValue("entry_type_filters_family_include_system", scope, null), false);
      }

      @Override
      public final boolean getIncludeNormal() {
        return NativeTypeConversion.stringToBoolean(
            tag.getAttributeValue("entry_type_filters_family_include_normal", scope, null), true);
      }
    };
  }

  private final Tag tag;
  private final Scope scope;

  public TagAttributeFilterProvider(Tag tag_, Scope scope_) {
    // The base class gets its context from the scope.
    super(scope_.getContext());
    tag = tag_;
    scope = scope_;
  }

  @Override
  protected final String getAuthorFilterTypeName() {
    String typeName = tag.getAttributeValue("authorfiltertype", scope, null);
    if(typeName != null) {
      return typeName;
    }

    // With neither a type nor author ids, null is returned.
    if(getAuthorIdsSpec() != null) {
      return JournalRequest.AuthorFilterType.CUSTOM.name();
    }

    return null;
  }

  @Override
  protected final String getAuthorIdsSpec() {
    // Unlike the other lookups, this uses the two-argument form with no explicit default.
    return tag.getAttributeValue("authorid", scope);
  }

  @Override
  protected final EntryTypeFilterProvider getEntryTypeFilterProvider() {
    // Builds a fresh provider per call; its getters re-read the attributes each time, so nothing
    // is cached.
    return getTagAttributeEntryTypeFilterProvider(tag, scope);
  }
}
