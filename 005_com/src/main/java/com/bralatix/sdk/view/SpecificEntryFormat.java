package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

/**
 * Includes all entries except special types that the request's type
 * filter did not ask for.
 */
public class SpecificEntryFormat extends AllEntryFormat
{
  @Override
  public boolean includeEntry(CJournalRequest jrequest, Entry e)
  {
    // Special types are dropped only when the request names a type filter.
    if(jrequest.hasEntryTypeFilter()) {
      return !isUnrequestedSpecialType(jrequest, e);
    } else {
      // If there is no type filter, show all types.
      return true;
    }
  }
}
