package com.bralatix.sdk.util.report;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.SimplestCumulativeDurationStats;

/**
 *  A report that computes a cumulative duration (e.g. for a search) and/or
 *  the number of hours or days represented by that duration.
 */
public interface CumulativeDurationReport extends Report {

  /**
   * Holds state for a cumulative duration report. 
   */
  @Beta
  public abstract static class CachedCumulativeDurationReports extends CachedReports<CumulativeDurationStats> {
    
    /**
     * Used to compute stats when a report is invoked over a journal request
     * and the journal request is NOT executed in relation to an entry.
     */
    @Override protected abstract CumulativeDurationStats computeStats(CJournalRequest jrequest);

    /**
     * Used to compute stats when a report is invoked over a journal request
     * and the journal request IS executed in relation to an entry.
     */
    @Override protected abstract CumulativeDurationStats computeStats(Entry entry, CJournalRequest jrequest);
    
    // ---
  
    protected final CumulativeDurationStats createStatsFromEventEntries(final EntryIterator entries) {
      // An empty iterator yields zero count and zero duration rather than an error.
      int count = 0;
      long durationMs = 0;
      
      while (entries.hasNext()) {
        Entry event = entries.next();
        // Only events with a calendar date range are counted.
        UTCCalendarDateRange range = event.getCalendarDateRange(false);
        // Events without a calendar date range are skipped entirely, adding neither to the count
        // nor to the duration.
        if (range == null) continue;
        ++count;
        // Durations are summed as long milliseconds; for example, two one-hour events give a count
        // of 2 and 7,200,000 ms.
        durationMs += range.asInterval().toDuration().toMillis();
      } // endwhile
      
      return new SimplestCumulativeDurationStats(count, durationMs);
    } // endmethod
        
  } // endclass
  
  
} // endinterface
