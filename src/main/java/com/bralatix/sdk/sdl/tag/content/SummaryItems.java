/*
 * Items variant whose per-entry source is the entry's summary items rather than another item list.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;

public final class SummaryItems extends Items
{
    public SummaryItems(Configuration config)
    {
        super(config);
    }

  /**
   * Ignores scope and returns the current entry's own summary-item iterator.
   */
  @Override
  protected ItemIterator getEntryItems(Scope scope, Entry curentry)
  {
    return curentry.getSummaryItems();
  }
}
