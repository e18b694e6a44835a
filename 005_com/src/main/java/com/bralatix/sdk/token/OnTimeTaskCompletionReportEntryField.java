/*
 * Supplies entry-field values drawn from task completion statistics. Each field is configured with
 * a value_type naming one statistic, and a subclass supplies the report generator that gathers the
 * stats. getValues asks the generator for stats on the entry, then the ValueType turns those stats
 * into a string. The generators fetch stats through CachedContainedTaskReports, one instance kept
 * in each context's shared data, which counts either the journal's tasks or the tasks owned by a
 * goal or milestone. Every task query runs on a journal request reshaped by
 * getDefaultJournalRequestForTasks, which moves the focus range into a due-date filter.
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
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract class that provides base support for EntryFields whose values
 * come from on-time task completion statistics.
 * <p/>
 * These {@code EntryField}s are <b>heavyweight token values</b>:  computing
 * them queries task entries, which can be expensive.
 */
public abstract class OnTimeTaskCompletionReportEntryField extends EntryField
{
    /* Property Contents */
    protected static final String PROP_NAME_GENERATOR = "generator";

    /**
     * Each constant holds the stats accessor that produces its string. The method references
     * compile against OnTimeTaskCompletionStats, so the TaskCompletionStats accessors apply to it
     * as well.
     */
    public static enum ValueType
    {
        COUNT_TOTAL(TaskCompletionStats::getTotalFormatted),
        COUNT_COMPLETED(TaskCompletionStats::getCompletedFormatted),
        COUNT_COMPLETED_ON_TIME(OnTimeTaskCompletionStats::getCompletedOnTimeFormatted),
        PERCENTAGE_COMPLETED(TaskCompletionStats::getPercentageCompleted),
        PERCENTAGE_COMPLETED_ON_TIME(OnTimeTaskCompletionStats::getPercentageCompletedOnTime);

        private final Function<OnTimeTaskCompletionStats, String> get;

        private ValueType(final Function<OnTimeTaskCompletionStats, String> get)
        {
            this.get = get;
        }

        public final String getValue(final OnTimeTaskCompletionStats stats)
        {
            return this.get.apply(stats);
        }
    }
    protected static final String PROP_NAME_VALUE_TYPE = "value_type";

    /**
     * Stats are checked before type, so null stats give null even when the type is null. A null
     * type, meaning value_type was missing or unrecognized, gives the marker "?".
     */
    public static final String getValue(final ValueType type, final OnTimeTaskCompletionStats stats)
    {
        if (stats == null) {
            return null;
        } else if (type == null) {
            // The type is unspecified/not found:  So indeed inform this in the
            // simplest yet invalid way:
            return "?";
        } else {
            return type.getValue(stats);
        }
    }

    /**
     * Base for the generators below, which all route through the per-context cache; the subclasses
     * shown supply getName, getDisplayName, requiresEntry and isEligible. toString then reads, for
     * example, "Contained Tasks (project_contained_tasks)".
     */
    public static abstract class OnTimeContainedTaskCompletionReportGenerator implements ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats>
    {
        public static final String FORM_FACTORY_NAME_ONTIME_CONTAINED_TASK_COMPLETION_REPORT = "ontime_contained_task_completion_report";

        @Override
        public final String toString()
        {
            return (getDisplayName() + " (" + getName() + ")");
        }

        @Override
        public final OnTimeTaskCompletionStats getStats(final Entry entry, final CJournalRequest reportJrequest)
        {
            // The journal request is required on every path, because its context locates the
            // cache.
            Objects.requireNonNull(reportJrequest, "journal request");

            OnTimeTaskCompletionStats result;
            if (requiresEntry()) {
                Objects.requireNonNull(entry, "required entry");
                if (isEligible(entry)) {
                    // The entry is supported, so fetch/build stats for it:
                    result = CachedContainedTaskReports.get(reportJrequest.getContext()).get(entry, reportJrequest);
                } else {
                    // Not supported, so return empty stats:
                    result = new SimplestOnTimeTaskCompletionStats(0, 0, 0);
                }
            } else {
                // The generator doesn't take an Entry, so it can only be used
                // globally:
                result = CachedContainedTaskReports.get(reportJrequest.getContext()).get(reportJrequest);
            }

            return result;
        }

        @Override
        public final FormFactory getGeneratorFormFactory()
        {
            // The form factory is looked up by name through the server's data factory on each
            // call.
            return ServerConfiguration.getInstance().getDataFactory().getFormFactory(getFormFactoryName());
        }

        protected String getFormFactoryName()
        {
            return FORM_FACTORY_NAME_ONTIME_CONTAINED_TASK_COMPLETION_REPORT;
        }
    }

    /**
     * Journal-wide variant: requiresEntry is false, so getStats never reads the entry, and
     * isEligible accepts anything, null included. Concrete subclasses only need getName.
     */
    public static abstract class GenericOnTimeProjectContainedTaskCompletionReportGenerator extends OnTimeContainedTaskCompletionReportGenerator
    {
        @Override
        public String getDisplayName()
        {
            return "Contained Tasks";
        }

        @Override
        public final boolean requiresEntry()
        {
            return false;
        }

        @Override
        public final boolean isEligible(final Entry entry)
        {
            // This isn't filtered for entries:
            return true;
        }
    }

    public static final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> PROJECT_CONTAINED_TASKS = new GenericOnTimeProjectContainedTaskCompletionReportGenerator()
    {
        @Override
        public final String getName()
        {
            return "project_contained_tasks";
        }
    };

    /**
     * Per-entry variant: it requires a non-null entry and accepts only goals and milestones, so
     * getStats returns zero counts for any other entry without querying.
     */
    public static final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> PM_ENTRY_CONTAINED_TASKS = new OnTimeContainedTaskCompletionReportGenerator()
    {
        @Override
        public final String getName()
        {
            return "pm_entry_contained_tasks";
        }

        @Override
        public final String getDisplayName()
        {
            return "Contained Tasks";
        }

        @Override
        public final boolean requiresEntry()
        {
            return true;
        }

        @Override
        public final boolean isEligible(final Entry entry)
        {
            if (entry == null) {
                return false;
            } else if (!(entry.isGoal() || entry.isMilestone())) {
                // Not goal and not milestone:
                return false;
            } else {
                return true;
            }
        }
    };

    private static final class CachedContainedTaskReports extends OnTimeTaskCompletionReport.CachedOnTimeTaskCompletionReports
    {
        public static final CachedContainedTaskReports get(final Context context)
        {
            // Each context's shared data holds one instance, created on first use under a fixed
            // key, and every generator here goes through that same instance for a given context.
            return context.getSharedData().getOrCreateAndPut("__OnTimeTaskCompletionReports", CachedContainedTaskReports.class, CachedContainedTaskReports::new);
        }

        @Override
        protected final OnTimeTaskCompletionStats computeStats(final CJournalRequest jrequest)
        {
            // Journal-wide stats count every task the journal returns for the adapted request.
            return createStatsFromTaskEntries(jrequest.getContext().getJournal().getTasks(getDefaultJournalRequestForTasks(jrequest)));
        }

        @Override
        protected final OnTimeTaskCompletionStats computeStats(final Entry entry, final CJournalRequest jrequest)
        {
            // Only goals and milestones own tasks:
            EntryIterator entries;
            if (entry.isGoal() || entry.isMilestone()) {
                entries = entry.getOwnedTasks(getDefaultJournalRequestForTasks(jrequest)).getAllEntries();
            } else {
                entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
            }

            return createStatsFromTaskEntries(entries);
        }
    }

    /**
     * Returns a copy of the given journal request adapted for fetching tasks:
     * unsorted, unchunked, filtered to tasks due within the original focus
     * range, and with an all-time focus range.
     */
    public static final JournalRequest getDefaultJournalRequestForTasks(final CJournalRequest jrequest)
    {
        // Every later change is made on localJreq, the object returned by copy().
        final JournalRequest localJreq = jrequest.copy();

        // Sort is irrelevant:
        localJreq.setSortOrder(0);

        // Disable chunking:
        QueryBuilder.modifyJournalRequestForNoChunking(localJreq, -1, -1);

        // Modify the filter with a due date predicate intersected with the
        // default focus requested here:
        final DateRange range = localJreq.getFocusRange();
        if (range.isAllTime()) {
            // Nothing to modify in the filter:  The due date is irrelevant:
        } else {
            localJreq.addConjunctionOrSetCustomFilter(range.asEntryStandardDatePredicate(Entry.STANDARD_DATE_DUE, false));
        }

        // The due date range is now in the filter, so include all time:
        localJreq.setFocusRange(StandardDateRange.createSimpleAllInstance(localJreq.getContext().getTodaysDate()));
        return localJreq;
    }

    /**
     * Set from value_type in setConfiguration; it is null until then, or when the value is
     * unrecognized, and getValue renders null as "?".
     */
    private volatile ValueType type;

    /**
     * Returns true when a problem is found, either a blank value_type or one that does not convert
     * to a ValueType; false means the configuration is usable.
     */
    @Override
    public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream)
    {
        final String typeStr = config.getProperty(PROP_NAME_VALUE_TYPE);
        if (StringUtils.isBlank(typeStr)) {
            printRequiredPropertyMissing(errorStream, PROP_NAME_VALUE_TYPE);
            return true;
        } else {
            final ValueType testType = ObjectsUtil.enumFromString(ValueType.class, typeStr, null);
            if (testType == null) {
                // A null errorStream skips the message, but true is still returned.
                if (errorStream != null) {
                    errorStream.println("The " + PROP_NAME_VALUE_TYPE + " property value '" + typeStr + "' is unrecognized.");
                }
                return true;
            } else {
                // All is well:
                return false;
            }
        }
    }

    @Override
    public void setConfiguration(final Configuration config)
    {
        super.setConfiguration(config);
        this.type = ObjectsUtil.enumFromString(ValueType.class, config.getProperty(PROP_NAME_VALUE_TYPE), null);
    }

    @Override
    public final ValueSet<String> getValues(final Entry entry)
    {
        return createDefaultValueSetForString(getValueForType(entry));
    }

    @Override
    protected ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous)
    {
        // Both entries go through getValues, so computing a difference can run a task query for
        // each side.
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    private final String getValueForType(final Entry entry)
    {
        String result = null;
        // Entries that fail matchesRequiredType skip the query, and null is returned.
        if (matchesRequiredType(entry)) {
            // Warning:  This is a heavy-weight token that can pull on
            //           arbitrarily large quantities of TaskEntries:
            final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> generator = getReportGenerator();
            // Each call builds a clean journal request from the entry's own context, and the
            // generator finds the cache through that same context.
            final OnTimeTaskCompletionStats stats = generator.getStats(entry, entry.getContext().createCleanJournalRequest());
            result = getValue(this.type, stats);
        } else {
            // Cannot use this:
        }

        return result;
    }

    /**
     * Returns the report generator instance to use.
     */
    protected abstract ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getReportGenerator();
}
