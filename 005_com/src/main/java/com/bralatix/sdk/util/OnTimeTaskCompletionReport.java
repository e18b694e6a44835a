/*
 * Declares a beta report whose nested cached base leaves both stats computations to subclasses and
 * gives them a helper that walks a task iterator once, tallying totals into simple on-time
 * completion stats.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

@Beta
public interface OnTimeTaskCompletionReport extends Report {
  
  @Beta
  static abstract class CachedOnTimeTaskCompletionReports extends CachedReports<OnTimeTaskCompletionStats> {
    
    @Override
    protected abstract OnTimeTaskCompletionStats computeStats(CJournalRequest request);
    
    @Override
    protected abstract OnTimeTaskCompletionStats computeStats(Entry entry,
        CJournalRequest request);
    
    protected final OnTimeTaskCompletionStats createStatsFromTaskEntries(EntryIterator entries) {
      int total = 0;
      int completed = 0;
      int completedOnTime = 0;
      while (entries.hasNext()) {
        Entry task = entries.next();
        total++;
        if (task.isComplete()) {
          completed++;
          // On-time is checked only for completed tasks, so completedOnTime never exceeds
          // completed, which never exceeds total; for example five tasks, three complete, two on
          // time gives (5, 3, 2).
          if (task.wasCompletedOnTime()) {
            completedOnTime++;
          }
        }
      }
      return new SimplestOnTimeTaskCompletionStats(total, completed, completedOnTime);
    }
    
  }
  
}
