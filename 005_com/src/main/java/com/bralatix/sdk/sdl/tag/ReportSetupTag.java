/*
 * Builds a report inside a boolean tag, which is true only when the report is valid. isTrue calls
 * getReport. getReport makes a journal request from the generator_proj attribute and a date range,
 * then asks the subclass for a generator. The generator runs either on one entry (from
 * generator_entry or the current entry) or across the requested spaces. Subclasses turn its stats,
 * or an error message, into a report R. A valid report's title, properties and journal request are
 * then put into the scope, while an invalid one puts in only its error message.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.Report;
import com.bralatix.sdk.util.ThreadLocalData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * R is the report type the subclass builds and S the stats type its generator gives. createReport
 * and createErrorReport must return a non-null R, since isTrue calls isValid on the result at
 * once.
 */
public abstract class ReportSetupTag<R extends Report, S> extends BooleanScopeTag {
	protected ReportSetupTag(Configuration config) {
		super(config);
	}

	
	//-------------------------------------------------------------------------------------
	// DATA TYPES
	//-------------------------------------------------------------------------------------

	/**
	 * Generated reports extend this class.
	 */
	protected static abstract class GeneratedReport<S> implements Report {
		protected final S stats;
		protected final String title;
		protected final String errorMessage;
		protected final CJournalRequest reportJrequest;
		
		/**
		 * Handed to the scope's property provider. It checks for null stats, so getValue and
		 * getValueNames are reached only when stats exist; otherwise lookups give null and the
		 * name list is empty.
		 */
		private final GetProperty asGetProperty = new GetProperty() {
			public final String getProperty(String pname) {
				return stats == null ? null : getValue(pname);
			}

			public final String[] getPropertyNames() {
				return stats == null ? new String[0] : getValueNames();
			}
		};

		protected GeneratedReport(S stats, String title, CJournalRequest reportJrequest, String errorMessage) {
			this.stats = stats;
			this.title = title;
			this.reportJrequest = reportJrequest;
			this.errorMessage = errorMessage;
		}
		
		public final String getTitle() {
			return this.title;
		}
		
		public final String getErrorMessage() {
			return this.errorMessage;
		}
		
		public final GetProperty asGetProperty() {
			return this.asGetProperty;
		}
		
		public final CJournalRequest getJournalRequest() {
			return this.reportJrequest;
		}
		
		public final Context getContext() {
			// Needs a non-null reportJrequest, or this throws a NullPointerException.
			return this.reportJrequest.getContext();
		}
		
		/**
		 * Reached only through asGetProperty, and only when stats is non-null.
		 */
		protected abstract String getValue(String key);

		protected abstract String[] getValueNames();
		
	}
	
	//-------------------------------------------------------------------------------------
	// CONSTANTS
	//-------------------------------------------------------------------------------------

	private static final String VAR_TITLE = "report.title";
	/**
	 * Set only on failure, while report.title is set only on success, so a failed evaluation
	 * leaves any earlier title variable unchanged.
	 */
	private static final String VAR_ERROR_MESSAGE = "report.errormessage";
	// variables allowed...
	// may be derived from the given entry or from the scope entry, or from none at all
	private static final String
		ATTR_GENERATOR_PROJ = "generator_proj",
		ATTR_GENERATOR_ENTRY = "generator_entry";
	public static final String ATTR_GENERATOR = "generator";
	
	//-------------------------------------------------------------------------------------
	// LOGIC
	//-------------------------------------------------------------------------------------
	
	@Override
	public final boolean isTrue(Scope scope) {
		
		final R r = getReport(scope);
		
		if (r.isValid()) {
			// generated a report!
			scope.setVariable(VAR_TITLE, r.getTitle());
			// Makes the report's values the current property source, so property lookups in this
			// scope read the generated stats.
			PropertyProvider.setCurrentGetProperty(scope, r.asGetProperty());
			scope.setCurrentJournalRequest(r.getJournalRequest());

			return true;
		} else {
			// Only the message is published on failure; the current property source and journal
			// request stay as they were.
			scope.setVariable(VAR_ERROR_MESSAGE, r.getErrorMessage());
			return false;
		}
		
	}
	
	//-------------------------------------------------------------------------------------
	// ACCESSORS: REPORT STATISTICS
	//-------------------------------------------------------------------------------------

	private final R getReport(Scope scope) {
		
		// ---------------------------------------------------------------------
		// 1. Get the journal request for the attribute-specified spaces
		// 2. Determine our scope entry from the "generator_entry" attribute,
		//    falling back to the current entry.
		// ---------------------------------------------------------------------
		

		// get the projects, then figure out what I'm actually going to be making a report on
		CJournalRequest reportJrequest = getReportJournalRequest(scope);
		
		final R linkq;
		// A null generator becomes an error report before any entry lookup or stats work.
		final Report.Generator<R, S> lgen = getGenerator(scope);
		
		if (lgen == null) {
			return createErrorReport("No generator could be determined for this report.", reportJrequest);
		}
		
		// Entry-based generators need a concrete entry. A lookup exception, a missing entry and an
		// ineligible entry each become an error report with a message instead of propagating.
		if (lgen.requiresEntry()) {
			final Entry queryCtext;
			try {
				queryCtext = getReportScopeEntry(scope);
			} catch (AuthenticationException e) {
				return createErrorReport(e.getMessage(), reportJrequest);
			} catch (JournalException e) {
				return createErrorReport(e.getMessage(), reportJrequest);
			}
			
			if (queryCtext == null) {
				return createErrorReport("The required entry for this report could not be determined.", reportJrequest);
			}
			
			if (!lgen.isEligible(queryCtext)) {
				return createErrorReport("The entry " + queryCtext + " is the wrong type for this report.", reportJrequest);
			}
			
			// Stats are computed for this entry, limited to the spaces and range of
			// reportJrequest.
			final S linkStats = lgen.getStats(queryCtext, reportJrequest);
			
			linkq = createReport(linkStats, 
					"On-Time Task Completion Report for " + queryCtext.getTractionId() + ": " + queryCtext.getTitleText(), reportJrequest);
		} else {
			
			// no entry is passed to getStats here
			reportJrequest = getReportJournalRequest(scope);
			
			final String title;
			// The title follows the request. All spaces give "for All Spaces" and a single project
			// gives its display name. Otherwise the display names are joined with ", " inside
			// parentheses, so spaces A and B give "On-Time Task Completion Report (A, B)".
			if (reportJrequest.includesAllProjects()) {
				title = "On-Time Task Completion Report for All Spaces";
			} else if (reportJrequest.getOnlyProject() != null) {
				title = "On-Time Task Completion Report for " + reportJrequest.getOnlyProject().getDisplayName();
			} else {
				title = "On-Time Task Completion Report (" + 
					FormUtil.join(
						Iterables.transform(
							Arrays.asList(reportJrequest.getProjects()), 
							proj -> proj.getDisplayName()), ", ") + ")";
			}
			
			// No entry is passed, so the stats depend only on what reportJrequest selects.
			final S totalStats = lgen.getStats(null, reportJrequest);
			
			linkq = createReport(totalStats, title, reportJrequest);
		}
		
		return linkq;
	}
	
	/**
	 * Derived class must provide the appropriate report generator.
	 */
	protected abstract Report.Generator<R, S> getGenerator(Scope scope);

	/**
	 * Given stats and context from a previously generated report,
	 * create a R and return it.
	 */
	protected abstract R createReport(S stats, String title, CJournalRequest reportJrequest);

	/**
	 * Create a report to indicate that something went wrong.
	 */
	protected abstract R createErrorReport(String em, CJournalRequest reportJrequest);

	//-------------------------------------------------------------------------------------
	// ENTRY
	//-------------------------------------------------------------------------------------

	/**
	 * Get the entry passed to the query, either by attribute ("generator_entry") or by current
	 * context.  Might return null.
	 */
	protected Entry getReportScopeEntry(Scope scope) throws AuthenticationException, JournalException {
		
		final TractionId queryCtextId = getReportScopeEntryId(scope);
		
		// With no generator_entry id this falls back to the current entry, which may be null.
		// Otherwise the id is looked up in the journal with a fresh clean request, and that lookup
		// may throw.
		return queryCtextId == null ? scope.getCurrentEntry() :                                        // a. use current entry
			scope.getContext().getJournal().getEntry(queryCtextId, scope.getContext().createCleanJournalRequest()); // b. find the one passed in
	}
	
	/**
	 * Get the entry id passed to the query by attribute ("generator_entry"), either as a
	 * numeric id or as a selector expression.  Might return null.
	 */
	private final TractionId getReportScopeEntryId(Scope scope) {
		// get the scope entry
		final String scopeEntrySpec = getAttributeValue(ATTR_GENERATOR_ENTRY, scope);
		
		if (StringUtils.isBlank(scopeEntrySpec)) {
			return null;
		} else {
			final Context context = scope.getContext();
			
			// Numeric text becomes an id directly, with Long.MIN_VALUE marking "not a number"; an
			// invalid id is turned into null. Any other text is parsed as a selector expression,
			// so "42" takes the numeric path and anything else the selector path.
			final long autoId = NativeTypeConversion.stringToLong(scopeEntrySpec, Long.MIN_VALUE);
			
			return autoId != Long.MIN_VALUE ? TractionId.invalidToNull(
					context.getSdkFactory().createTractionId(
							context,
							autoId)) : context.getRapidSelector().parseTractionId(scopeEntrySpec);
		}
	}

	//-------------------------------------------------------------------------------------
	// PROJECTS
	//-------------------------------------------------------------------------------------

	private final CJournalRequest getReportJournalRequest(Scope scope) {
		// Starts from a clean request rather than the scope's current one. The projects set here
		// may be null, which means no specific spaces were given.
		final JournalRequest jreq = scope.getContext().createCleanJournalRequest();
		jreq.setProjects(getReportProjects(scope));
		
		final DateRange range = getReportRange(scope);
		// A null range leaves the clean request's own focus range in place.
		if (range != null) {
			jreq.setFocusRange(range);
		}
		
		// Runs last, so overrides see and can change the projects and range set above.
		modifyReportJournalRequest(scope, jreq);
		return jreq;
	}
	
	/**
	 * Default does nothing; subclasses may override it to adjust the report request further.
	 */
	protected void modifyReportJournalRequest(final Scope scope, final JournalRequest jreq) {
		
	}
	
	/**
	 * Returns null if specific Projects were not provided.
	 */
	private final Project[] getReportProjects(Scope scope) {
		final Project[] projects;
		
		final String scopeProjSpec = getAttributeValue(ATTR_GENERATOR_PROJ, scope);
		// A blank value and "*" both give null, which means no specific spaces.
		if (StringUtils.isBlank(scopeProjSpec) || "*".equals(scopeProjSpec)) {
			projects = null;
		} else {
			projects = scope.getContext().getSdkFactory().createProjects(scope.getContext(), scopeProjSpec, false);
		}
		
		return projects;
	}
	
	/**
	 * Precedence is raw sdateRaw/edateRaw values first, then the sdate/edate text pair, then the
	 * current journal request's focus range.
	 */
	protected final DateRange getReportRange(Scope scope) {
		final Date sDate, eDate;
		{
			// Missing or non-numeric values become the Long.MIN_VALUE marker and therefore null
			// dates.
			final long sDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("sdateRaw", scope), Long.MIN_VALUE);
			final long eDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("edateRaw", scope), Long.MIN_VALUE);
			
			// Raw values are millisecond times, converted with the thread's time zone before use.
			sDate = sDateRaw == Long.MIN_VALUE ? null : DateUtil.cvtMidnightGmtToLocal(new Date(sDateRaw), ThreadLocalData.getTimeZone());
			if (eDateRaw == Long.MIN_VALUE) {
				eDate = null;
			} else {
				// A day calendar is used so the time fields set below land on the converted end
				// day.
				final Calendar eCal = DateFormats.getGregorianCalendarForDay(DateUtil.cvtMidnightGmtToLocal(new Date(eDateRaw), ThreadLocalData.getTimeZone()));
				
				eCal.set(Calendar.HOUR_OF_DAY, 23);     // move the end point to the last moment of the end day
				eCal.set(Calendar.MINUTE,     59);
				eCal.set(Calendar.SECOND,     59);
				eCal.set(Calendar.MILLISECOND, 999);
				
				eDate = eCal.getTime();
			}
		}
		
		// Start alone runs to today's date. End alone starts at the journal's first entry date, so
		// edateRaw by itself gives the first entry date through 23:59:59.999 of that end day.
		if (sDate != null) {
			return eDate != null ? new StandardDateRange(sDate, eDate) : new StandardDateRange(sDate, scope.getContext().getTodaysDate());
		}
		if (eDate != null) {
			return new StandardDateRange(scope.getContext().getJournal().getFirstEntryDate(), eDate);
		}
		
		final String sDateSpec = getAttributeValue("sdate", scope);
		final String eDateSpec = getAttributeValue("edate", scope);
		// Text dates are used only as a pair; one without the other falls through to the current
		// focus range.
		if (StringUtils.isNotBlank(sDateSpec) && StringUtils.isNotBlank(eDateSpec)) {
			return new StandardDateRange(sDateSpec, eDateSpec);
		}

		// use the global range
		return scope.getCurrentJournalRequest().getFocusRange();
	}
}
