/*
 * Exposes on-time task completion statistics as a string-valued entry field: a concrete subclass
 * supplies a report generator, and the configured value type picks which statistic is shown. Each
 * value lookup asks the generator for stats on the entry using a fresh clean journal request.
 * Generators that require an entry check its eligibility and give all-zero stats when it is not
 * eligible, while the others compute stats over the whole request. All computed stats go through
 * one reports object stored in the context's shared data under a fixed key.
 * getDefaultJournalRequestForTasks turns the caller's focus range into a due-date filter and then
 * widens the focus to all time.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.util.SimplestOnTimeTaskCompletionStats;
import com.bralatix.sdk.util.TaskCompletionStats;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;

import java.util.Objects;
import java.util.function.Function;

public abstract class OnTimeTaskCompletionReportEntryField extends EntryField {

    protected static final String PROP_NAME_GENERATOR = "generator";
    /**
     * Configuration property naming the ValueType constant that the constructor reads into type.
     */
    protected static final String PROP_NAME_VALUE_TYPE = "value_type";

    /**
     * Whole-journal generator: it needs no entry, treats every entry as eligible, and getStats
     * computes its stats from all tasks matched by the report request.
     */
    public static final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> PROJECT_CONTAINED_TASKS =
            new GenericOnTimeProjectContainedTaskCompletionReportGenerator() {
                @Override
                public final String getName() {
                    return "project_contained_tasks";
                }
            };

    /**
     * Per-entry generator: only goals and milestones are eligible, so getStats returns 0/0/0 stats
     * for any other entry without touching the report store, and a null entry fails in getStats
     * before isEligible is reached.
     */
    public static final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> PM_ENTRY_CONTAINED_TASKS =
            new OnTimeContainedTaskCompletionReportGenerator() {

                @Override
                public final String getName() {
                    return "pm_entry_contained_tasks";
                }

                @Override
                public final String getDisplayName() {
                    return "Contained Tasks";
                }

                @Override
                public final boolean requiresEntry() {
                    return true;
                }

                @Override
                public final boolean isEligible(Entry entry) {
                    // Returns false for null rather than throwing, so isEligible can also be
                    // called on its own.
                    if (entry == null || !(entry.isGoal() || entry.isMilestone())) {
                        return false;
                    }

                    return true;
                }

            };

    /**
     * The statistic this field reports, fixed at construction.
     */
    private final ValueType type;

    /**
     * Each constant binds a function from the stats object to a string. COUNT_TOTAL,
     * COUNT_COMPLETED and PERCENTAGE_COMPLETED use methods inherited from TaskCompletionStats, and
     * the other two use the on-time methods of OnTimeTaskCompletionStats.
     */
    public enum ValueType {

        /**
         * total contained task count
         */
        COUNT_TOTAL(TaskCompletionStats::getTotalFormatted),

        /**
         * number of contained tasks completed
         */
        COUNT_COMPLETED(TaskCompletionStats::getCompletedFormatted),

        /**
         * number of contained tasks completed on time
         */
        COUNT_COMPLETED_ON_TIME(OnTimeTaskCompletionStats::getCompletedOnTimeFormatted),

        /**
         * percentage of contained tasks completed
         */
        PERCENTAGE_COMPLETED(TaskCompletionStats::getPercentageCompleted),

        /**
         * percentage of contained tasks completed on time
         */
        PERCENTAGE_COMPLETED_ON_TIME(OnTimeTaskCompletionStats::getPercentageCompletedOnTime),

        ;

        private final Function<OnTimeTaskCompletionStats, String> get;

        private ValueType(Function<OnTimeTaskCompletionStats, String> get) {
            this.get = get;
        }

        public final String getValue(OnTimeTaskCompletionStats stats) {
            return get.apply(stats);
        }
    }

    /**
     * Stats are checked first: null stats give null even when type is also null, and a null type
     * with stats present gives the placeholder "?".
     */
    public static final String getValue(ValueType type, OnTimeTaskCompletionStats stats) {
        return stats == null ? null : type == null ? "?" : type.getValue(stats);
    }

    /**
     * Supplies the two computeStats hooks behind the inherited get calls in getStats: one for a
     * whole request and one for a single entry.
     */
    private static final class CachedContainedTaskReports extends OnTimeTaskCompletionReport.CachedOnTimeTaskCompletionReports {

        /**
         * Return the reports cached in the shared data of the supplied context,
         * creating and storing them first if not present.
         *
         * @param context
         * @return the cached reports for the supplied context
         */
        public static final CachedContainedTaskReports get(Context context) {
            // The key is "__" plus the report class's simple name plus "s". The first call in a
            // context creates and stores the instance, and later calls return the stored one.
            return context.getSharedData().getOrCreateAndPut("__" + OnTimeTaskCompletionReport.class.getSimpleName() + "s", CachedContainedTaskReports.class, CachedContainedTaskReports::new);
        }

        @Override
        protected final OnTimeTaskCompletionStats computeStats(CJournalRequest jrequest) {
            // Tasks are fetched with the adjusted request, so the caller's focus range acts as a
            // due-date filter rather than as a focus.
            final JournalRequest localJrequest = getDefaultJournalRequestForTasks(jrequest);

            final EntryIterator tasks = jrequest.getContext().getJournal().getTasks(localJrequest);
            return createStatsFromTaskEntries(tasks);
        }

        @Override
        protected final OnTimeTaskCompletionStats computeStats(Entry entry, CJournalRequest jrequest) {
            final EntryIterator entries;
            // Only goals and milestones are asked for owned tasks; any other entry yields stats
            // built from an empty iterator.
            if (entry.isGoal() || entry.isMilestone()) {
                entries = entry.getOwnedTasks(getDefaultJournalRequestForTasks(jrequest)).getAllEntries();
            } else {
                entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }

            return createStatsFromTaskEntries(entries);
        }
    }

    /**
     * Works on a copy, so the caller's request is left unchanged. It sets sort order 0, turns off
     * chunking, adds a due-date filter when the focus range is bounded, and then sets an all-time
     * focus anchored at today.
     */
    public static final JournalRequest getDefaultJournalRequestForTasks(CJournalRequest jrequest) {
        final JournalRequest localJreq = jrequest.copy();

        localJreq.setSortOrder(0);
        QueryBuilder.modifyJournalRequestForNoChunking(localJreq, -1, -1);

        // whatever the source jrequest said, we don't want to use it for focus
        // infer predicate from range
        final DateRange range = localJreq.getFocusRange();
        // An all-time range adds no filter. A focus range covering one month instead becomes a
        // filter on tasks due in that month.
        if (!range.isAllTime()) {
            localJreq.addConjunctionOrSetCustomFilter(range.asEntryStandardDatePredicate(Entry.STANDARD_DATE_DUE, false));
        }
        // The focus must be reset only after it has been read above; reading it after the reset
        // would always see all time and lose the filter.
        localJreq.setFocusRange(
                StandardDateRange.createSimpleAllInstance(localJreq.getContext().getTodaysDate()));

        return localJreq;
    }

    public OnTimeTaskCompletionReportEntryField(Configuration config) {
        super(config);
        this.type = getRequiredEnumPropertyValue(config, PROP_NAME_VALUE_TYPE, ValueType.class);
    }

    @Override
    public final EntryField.ValueSet<String> getValues(Entry entry) {
        // Wraps a single string in a value set. The string is null when the entry fails the type
        // check or its stats are null.
        return createDefaultValueSetForString(getValueForType(entry));
    }

    @Override
    protected EntryField.ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    private final String getValueForType(Entry entry) {
        if (!matchesRequiredType(entry)) {
            return null;
        }
        // Every call builds a new clean journal request, so the stats depend on the entry and its
        // context rather than on any request the caller holds.
        return getValue(type,
                getReportGenerator().getStats(entry, entry.getContext().createCleanJournalRequest()));
    }

    protected abstract ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getReportGenerator();

    /**
     * Base for whole-journal generators: because no entry is required, getStats ignores the entry
     * and works from the request alone, and subclasses still supply getName.
     */
    public abstract static class GenericOnTimeProjectContainedTaskCompletionReportGenerator extends OnTimeContainedTaskCompletionReportGenerator {
        @Override
        public String getDisplayName() {
            return "Contained Tasks";
        }

        @Override
        public final boolean requiresEntry() {
            return false;
        }

        @Override
        public final boolean isEligible(Entry entry) {
            return true;
        }
    }

    /**
     * Shared getStats path for contained-task generators: requiresEntry and isEligible decide
     * whether stats are per entry or per request, and every computed result is read from
     * CachedContainedTaskReports for the request's context.
     */
    public abstract static class OnTimeContainedTaskCompletionReportGenerator implements ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> {

        public static final String FORM_FACTORY_NAME_ONTIME_CONTAINED_TASK_COMPLETION_REPORT = "ontime_contained_task_completion_report";

        @Override
        public final String toString() {
            return getDisplayName() + " (" + getName() + ")";
        }

        @Override
        public final OnTimeTaskCompletionStats getStats(Entry entry, CJournalRequest reportJrequest) {
            // The request is needed in both branches, because its context locates the shared
            // reports.
            Objects.requireNonNull(reportJrequest, "journal request");

            if (requiresEntry()) {
                Objects.requireNonNull(entry, "required entry");
                // Ineligible entries get fixed 0/0/0 stats, so the report store is never consulted
                // for them.
                return isEligible(entry) ? CachedContainedTaskReports.get(reportJrequest.getContext()).get(entry, reportJrequest) :
                        new SimplestOnTimeTaskCompletionStats(0, 0, 0);
            } else {
                return CachedContainedTaskReports.get(reportJrequest.getContext()).get(reportJrequest);
            }
        }

        @Override
        public final FormFactory getGeneratorFormFactory() {
            // Looks up the form factory by name on every call; subclasses can change that name by
            // overriding getFormFactoryName.
            return ServerConfiguration.getInstance().getDataFactory().getFormFactory(getFormFactoryName());
        }

        protected String getFormFactoryName() {
            return FORM_FACTORY_NAME_ONTIME_CONTAINED_TASK_COMPLETION_REPORT;
        }
    }
}
