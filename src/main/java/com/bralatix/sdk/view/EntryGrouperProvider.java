package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Entry grouper providers provide {@link EntryGrouper} implementations for
 * public consumption.
 */
public interface EntryGrouperProvider {

  /**
   * Returns an {@link EntryGrouper} that can be used to assign entry
   * groupings for the supplied entries.
   * 
   * @param jreq the journal request to utilize
   * @param entries the entry iterator being processed
   * 
   * @return the entry grouper
   */
  public EntryGrouper get(CJournalRequest jreq, EntryIterator entries);
  
}
