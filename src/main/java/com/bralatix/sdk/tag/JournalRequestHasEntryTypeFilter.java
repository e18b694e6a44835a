/*
 * Boolean tag that is true when the current journal request restricts entry types, optionally
 * requiring that one named type be among those requested; the static check is public so it can be
 * called without a tag.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Collection;

public class JournalRequestHasEntryTypeFilter extends BooleanTag {

  static public final String  ATTR_ENTRY_TYPE_NAME        = "name";
  
  static public final boolean hasEntryTypeFilter(CJournalRequest jrequest, String entryTypeName) {
    Collection<String> reqTypeNames = jrequest.getRequestedIndexEntryTypeNames();
    // A null list of requested type names means there is no entry-type filter, so the answer is
    // false whatever name is given.
    if (reqTypeNames == null) {
      return false;
    }
    else if (entryTypeName == null) {
      // With no name to match, any entry-type filter counts.
      return true;
    }
    else if (reqTypeNames.contains(entryTypeName)) {
      return true;
    }
    else {
      return false;
    }
  }

  public JournalRequestHasEntryTypeFilter(Configuration config) {
    super(config);
  }

  final public boolean isTrue(Scope scope) {
    return hasEntryTypeFilter(scope.getCurrentJournalRequest(), getEntryTypeName(scope));
  }

  protected String getEntryTypeName(Scope scope) {
    return getAttributeValue(ATTR_ENTRY_TYPE_NAME, scope);
  }
}
