package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Collection;

public class JournalRequestHasEntryTypeFilter
        extends
        BooleanTag {

  public static final String ATTR_ENTRY_TYPE_NAME = "name";

  /**
   * A null name list means there is no entry type filter, so the result is false. A null
   * entryTypeName asks only whether a filter exists. Otherwise the name must be in the list,
   * matched exactly and case-sensitively.
   */
  public static final boolean hasEntryTypeFilter(
                                                 final CJournalRequest jrequest,
                                                 final String entryTypeName) {
    final Collection<String> reqTypeNames = jrequest.getRequestedIndexEntryTypeNames();

    // first check - no use going any further if there is no entry type filter
    // at all!
    if (reqTypeNames == null) {
      return false;
    }

    // if the name is null, then we have only checked for the existence of
    // a filter
    if (entryTypeName == null) {
      return true;
    }

    // otherwise we were asked for a specific entry type
    if (reqTypeNames.contains(entryTypeName)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    return hasEntryTypeFilter(scope.getCurrentJournalRequest(),
        getEntryTypeName(scope));
  }

  protected String getEntryTypeName(final Scope scope) {
    return getAttributeValue(ATTR_ENTRY_TYPE_NAME,
        scope);
  }

}
