/*
 * Builds cumulative duration stats for reports from event entries. Subclasses implement both
 * computeStats variants, one for a whole journal request and one for a single entry. Either can
 * call createStatsFromEventEntries, which folds an entry iterator into an event count and a total
 * duration.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.iter.EntryIterator;

public interface CumulativeDurationReport extends Report {

  @Beta
  static abstract class CachedCumulativeDurationReports 
  
    extends CachedReports<CumulativeDurationStats> {
    
    @Override
    protected abstract CumulativeDurationStats computeStats(CJournalRequest jr);
    

    @Override
    protected abstract CumulativeDurationStats computeStats(Entry obj, CJournalRequest jr);
    
    /**
     * Drains the iterator and sums each dated entry's interval length in milliseconds. For
     * example, events of one hour and thirty minutes give count 2 and 5,400,000 ms.
     */
    protected final CumulativeDurationStats createStatsFromEventEntries(EntryIterator events) {
      int count = 0;
      long durationMs = 0;
      while (events.hasNext()) {
        Entry e = events.next();
        UTCCalendarDateRange range = e.getCalendarDateRange(false);
        if (range == null) {
          continue; // events without a date range aren't counted
        }
        
        ++count;
        
        durationMs += range.asInterval().toDuration().toMillis();
      }
      return new SimplestCumulativeDurationStats(count, durationMs);
    }
  }

}
