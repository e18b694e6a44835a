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
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.SimplestCumulativeDurationStats;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for entry fields whose values are generated from {@link CumulativeDurationReport}s
 * 
 * @see ReportGenerator
 */
public abstract class CumulativeDurationReportEntryField extends EntryField {	
	
	/**
	 * Configuration property keys; value_type must name a ValueType constant.
	 */
	protected static final String PROP_NAME_GENERATOR = "generator";
	protected static final String PROP_NAME_VALUE_TYPE = "value_type";
	
	/**
	 * Simple enum defining modes for how this {@link EntryField} returns values
	 */
	public enum ValueType {		
		COUNT((context, stats) -> String.valueOf(stats.getCount())),
		COUNT_FORMATTED((context, stats) -> stats.getCountFormatted()),
		MS((context, stats) -> String.valueOf(stats.getMilliseconds())),
		HOURS((context, stats) -> String.valueOf(stats.getHours())),
		DAYS((context, stats) -> String.valueOf(stats.getDays())),
		FORMATTED((context, stats) -> stats.getFormatted(context)),
		FORMATTED_HOURS((context, stats) -> stats.getFormattedHours()),
		FORMATTED_DAYS((context, stats) -> stats.getFormattedDays()),
		FORMATTED_TASK_EFFORT((context, stats) -> stats.getFormattedTaskEffort(context));
		
		private final BiFunction<Context, CumulativeDurationStats, String> get;
		
		ValueType(BiFunction<Context, CumulativeDurationStats, String> get) { this.get = get; }
		
		public final String getValue(final Context context, final CumulativeDurationStats stats) { return get.apply(context, stats); }
	}
	
	/**
	 * A null stats yields null, while a null type yields "?" so a misconfigured field still shows
	 * a marker.
	 */
	public final static String getValue(final Context context, final ValueType type, final CumulativeDurationStats stats) {
		if (stats == null) {
			return null;
		} else if (type == null) {
			return "?";
		} else {
			return type.getValue(context, stats);
		}		
	}
	
	/**
	 * A zero total would divide by zero, so it is reported as 0 of 100 with no decimals; otherwise
	 * one decimal, e.g. 1 of 3 at one decimal.
	 */
	public final static String getPercentage(final int count, final int totalCount) {
		if (totalCount == 0) {
			return NumberFormats.getFormattedPercentage(0.0, 100.0, 0);
		} else {
			return NumberFormats.getFormattedPercentage(count, totalCount, 1);
		}		
	}
	
	/**
	 * One instance per Context, stored in its shared data under a fixed key, so report stats are
	 * cached and reused across fields rendered in that context.
	 */
	private final static class CachedCumulativeDurationStats extends CumulativeDurationReport.CachedCumulativeDurationReports {
		public final static CachedCumulativeDurationStats get(final Context context) {
			return context.getSharedData().getOrCreateAndPut("__CachedCumulativeDurationStats", 
					CachedCumulativeDurationStats.class, CachedCumulativeDurationStats::new);
		}

		/**
		 * Return a stats object for the journal request as modified by {@link #getDefaultJournalRequestForEvents(CJournalRequest)}
		 * -- without any entry.
		 */
		@Override
		protected final CumulativeDurationStats computeStats(final CJournalRequest jrequest) {
			// compute stats for the events of the modified journal request
			return createStatsFromEventEntries(
					jrequest.getContext().getJournal().getEvents(getDefaultJournalRequestForEvents(jrequest)));
		}
		
		/** 
		 * Return a stats object for the events owned by entry. If the entry is not a goal or milestone, an empty 
		 * stats object is returned.
		 * 
		 * @param entry a goal or milestone entry
		 */
		@Override
		protected final CumulativeDurationStats computeStats(final Entry entry, final CJournalRequest jrequest) {
			final EntryIterator entries;
		
			// Only goals and milestones own events; any other entry gets stats built from no
			// entries.
			if (!entry.isGoal() && !entry.isMilestone()) {
				entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
			} else {			
				entries = entry.getOwnedEvents(getDefaultJournalRequestForEvents(jrequest)).getAllEntries();
			}
			
			return createStatsFromEventEntries(entries);
		}	
	}
	
	/**
	 * Create a journal request for querying the events used in a report, based on the journal request the
	 * {@link ReportGenerator} interface method was passed in.
	 * 
	 * @param jrequest the source journal request (typically from a view)
	 * @return a copy of the journal request, ready to query, for purposes of generating a report
	 */
	public final static JournalRequest getDefaultJournalRequestForEvents(final CJournalRequest jrequest) {		
		// Works on a copy so the caller's request keeps its sort, chunking and focus range.
		final JournalRequest localJreq = jrequest.copy();
		localJreq.setSortOrder(0);

		// force the retrieval without chunking			
		QueryBuilder.modifyJournalRequestForNoChunking(localJreq, -1, -1);
		
		// a bounded focus range is turned into a filter on the start date, after which the focus range itself 
		// is widened to all time
		DateRange range = localJreq.getFocusRange();
		// Events are selected by start date within the original focus range; the range is then
		// reset to all time so it does not filter them a second time.
		if (!range.isAllTime()) { 
			localJreq.addConjunctionOrSetCustomFilter(range.asEntryStandardDatePredicate(Entry.STANDARD_DATE_START, false));
		}
		localJreq.setFocusRange(StandardDateRange.createSimpleAllInstance(localJreq.getContext().getTodaysDate()));	
		
		return localJreq;
	}
	
	
	/**
	 * A base {@link ReportGenerator} implementation for the most common type of report generation that uses just the 
	 * focus range date range in an entry {@link JournalRequest} to query for event journal entries and computes the 
	 * {@link CumulativeDurationStats}
	 * 
	 * Extensions must implement the {@link ReportGenerator#requiresEntry()} and {@link ReportGenerator#isEligible(Entry)}.
	 */
	public abstract static class ContainedEventDurationReportGenerator implements ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> {
		public final static String FORM_FACTORY_NAME_CONTAINED_EVENT_CUMULATIVE_DURATION_REPORT = "contained_event_cumulative_duration_report";
		
		/**
		 * The display name followed by the name in parentheses
		 */
		@Override
		public final String toString() { return this.getDisplayName() + " (" + this.getName() + ")"; }
		
		/**
		 * Get the {@link CumulativeDurationStats} for a single Entry and a single journal request -- note: the entry
		 * parameter can be null if {@link #requiresEntry()} returns false. Entries that are not eligible get empty stats.
		 * 
		 * @param entry the entry to generate the report for (may be null)
		 * @param reportJrequest the journal request to use in querying for the report's data
		 * @return the {@link CumulativeDurationStats} for the requested parameters
		 */
		@Override
		public final CumulativeDurationStats getStats(final Entry entry, final CJournalRequest reportJrequest) {
			// The request is required even for ineligible entries, so a null request fails fast.
			Objects.requireNonNull(reportJrequest, "journal request");
			
			if (isEligible(entry)) {
				return CachedCumulativeDurationStats.get(reportJrequest.getContext()).get(entry, reportJrequest);
			} else {
				// Ineligible entries get zero count and zero milliseconds rather than null, so
				// every ValueType still yields a value.
				return new SimplestCumulativeDurationStats(0, 0L);
			}			
		}

		@Override
		public final FormFactory getGeneratorFormFactory() {
			return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
					FORM_FACTORY_NAME_CONTAINED_EVENT_CUMULATIVE_DURATION_REPORT);
		}		
	}
	
	/**
	 * Simple report generator for project wide sums.
	 */
	public final static ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> PROJECT_CONTAINED_EVENTS = 
			new ContainedEventDurationReportGenerator() {
				@Override public final String getName() { return "project_contained_events"; }
				@Override public final String getDisplayName() { return "Contained Events"; }
				// Project-wide sums need no entry, so a null entry is eligible here.
				@Override public final boolean requiresEntry() { return false; }
				@Override public final boolean isEligible(final Entry entry) { return true; }
	};
	
	public final static ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> PM_ENTRY_CONTAINED_EVENTS = 
			new ContainedEventDurationReportGenerator() {
				@Override public final String getName() { return "pm_entry_contained_events"; }
				@Override public final String getDisplayName() { return "Contained Events"; }
				@Override public final boolean requiresEntry() { return true; }
				// Null entries and entries other than goals or milestones get empty stats.
				@Override public final boolean isEligible(final Entry entry) {
					if (entry == null) {
						return false;
					} else if (!entry.isGoal() && !entry.isMilestone()) {
						return false;
					} else {
						return true;
					}
				}
	};
	
	
	/**
	 * The type of field value this "field" will return
	 */
	private volatile ValueType type;
	
	
	/**
	 * Returns true when the configuration has an error: a blank or unrecognized value_type.
	 */
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		final String typeStr = config.getProperty(PROP_NAME_VALUE_TYPE);
		
		if (StringUtils.isBlank(typeStr)) {
			printRequiredPropertyMissing(errorStream, PROP_NAME_VALUE_TYPE);
			return true;
		} else {
			final ValueType testType = ObjectsUtil.enumFromString(ValueType.class, typeStr, null);
			
			if (testType == null) {
				if (errorStream != null) {
					errorStream.println("The "+PROP_NAME_VALUE_TYPE+" property value '"+typeStr+"' is unrecognized.");
				}
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		// An unrecognized value leaves type null, which getValue renders as "?".
		this.type = ObjectsUtil.enumFromString(ValueType.class, config.getProperty(PROP_NAME_VALUE_TYPE), null);
	}
	
	/**
	 * Get the appropriate {@link ReportGenerator} associated with this {@link EntryField}.
	 * 
	 * @return the report generator, this should never be null
	 */
	protected abstract ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getReportGenerator();
	
	/**
	 * Get the one and only value that this "field" will return
	 * 
	 * @param entry the entry whose report stats are used to create the resulting value set
	 * @return a value set holding the value for the configured type
	 */
	@Override
	public final EntryField.ValueSet<String> getValues(final Entry entry) {
		return createDefaultValueSetForString(getValueForType(entry));
	}

	@Override
	protected ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	/**
	 * Get the value for {@link #type} from the report stats of entry
	 * 
	 * @param entry the entry whose value is being resolved
	 * @return the resolved value, as a string, or null if entry does not match the required type
	 */
	private final String getValueForType(final Entry entry) {
		if (!matchesRequiredType(entry)) {
			return null;
		} else {
			final Context context = entry.getContext();
			// A fresh clean journal request is used, not the view's, so the value depends only on
			// the entry.
			return CumulativeDurationReportEntryField.getValue(context, type, getReportGenerator().getStats(
					entry, context.createCleanJournalRequest()));
		}
	}
}
