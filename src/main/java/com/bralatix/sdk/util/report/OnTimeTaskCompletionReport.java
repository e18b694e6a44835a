package com.bralatix.sdk.util.report;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.SimplestOnTimeTaskCompletionStats;

@Beta
public interface OnTimeTaskCompletionReport extends Report {
    @Beta
    public abstract static class CachedOnTimeTaskCompletionReports extends CachedReports<OnTimeTaskCompletionStats> {

        /**
         * Used to compute stats when a report is invoked over a journal request
         * and the journal request is NOT executed in relation to an entry.
         */
        @Override
        protected abstract OnTimeTaskCompletionStats computeStats(CJournalRequest jrequest);

        /**
         * Used to compute stats when a report is invoked over a journal request
         * and the journal request IS executed in relation to an entry.
         */
        @Override
        protected abstract OnTimeTaskCompletionStats computeStats(Entry entry, CJournalRequest jrequest);

        // ---

        protected final OnTimeTaskCompletionStats createStatsFromTaskEntries(final EntryIterator entries) {
            // Every iterated task counts toward the total; completed tasks and on-time tasks are
            // nested subsets of it.
            int onTaskTotal = 0, onTaskCompleted = 0, onTaskCompletedOnTime = 0;
            while (entries.hasNext()) {
                final Entry task = entries.next();
                ++onTaskTotal;
                if (task.isComplete()) {
                    ++onTaskCompleted;
                    // On-time status is checked only for completed tasks, so onTaskCompletedOnTime
                    // never exceeds onTaskCompleted.
                    if (task.wasCompletedOnTime()) ++onTaskCompletedOnTime;
                }
            }
            return new SimplestOnTimeTaskCompletionStats(onTaskTotal, onTaskCompleted, onTaskCompletedOnTime);
        }

    } // endclass
} // endinterface
