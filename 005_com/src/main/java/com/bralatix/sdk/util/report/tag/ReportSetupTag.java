package com.bralatix.sdk.util.report.tag;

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
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.report.Report;
import com.bralatix.sdk.util.report.ReportGenerator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the Scope background for setting up a Report to be used in a given Scope.
 */
public abstract class ReportSetupTag<R extends Report, S> extends BooleanScopeTag {

    /**
     * Supplies the data to use in presenting a {@link Report}.
     */
    protected static abstract class GeneratedReport<S> implements Report {

        /**
         * The stats from which the report is generated - if <tt>null</tt>, no stats could be calculated.
         */
        protected final S stats;

        /**
         * The title generated for the report.
         */
        protected final String title;

        /**
         * If the report is <tt>null</tt>, this shall contain an explanation of what prevented its generation.
         */
        protected final String errorMessage;

        /**
         * The JournalRequest used to generate the Report.
         */
        protected final CJournalRequest reportJrequest;

        @Override
        public final String getTitle() {
            return title;
        }

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final GetProperty asGetProperty() {
            return asGetProperty;
        }

        @Override
        public final CJournalRequest getJournalRequest() {
            return reportJrequest;
        }

        /**
         * Returns the Context of the JournalRequest used to generate the Report.
         */
        public final Context getContext() {
            return reportJrequest.getContext();
        }

        /**
         * Creates an instance for the given generated stats (which may be <tt>null</tt>).
         * 
         * @param stats
         *            the report stats - if <tt>null</tt>, no stats could be calculated.
         * @param title
         *            the Report title to display
         * @param reportJrequest
         *            the JournalRequest used to generate the Report
         * @param errorMessage
         *            if the report is <tt>null</tt>, this must contain an explanation of what prevented its generation
         */
        protected GeneratedReport(S stats, String title, CJournalRequest reportJrequest, String errorMessage) {
            this.stats = stats;
            this.title = title;
            this.reportJrequest = reportJrequest;
            this.errorMessage = errorMessage;
        }

        /**
         * Created once per instance; both methods check stats first, so a report with no stats
         * exposes no names and answers null for every property.
         */
        private final GetProperty asGetProperty = new GetProperty() {

            @Override
            public final String getProperty(String name) {
                // Callers never reach getValue when stats is null, so subclasses may assume stats
                // is present there.
                return (stats == null) ? null : GeneratedReport.this.getValue(name);
            }

            @Override
            public final String[] getPropertyNames() {
                return (stats == null) ? new String[0] : GeneratedReport.this.getValueNames();
            }
        };

        /**
         * Returns the property with the specified name.
         * 
         * @param name
         *            the name of the value to return.
         * @return the value for the specified name, or <tt>null</tt> if none.
         */
        protected abstract String getValue(String name);

        /**
         * Returns the set of names of available values.
         * 
         * @return an array of values.
         */
        protected abstract String[] getValueNames();
    }

    /**
     * Publishes the report, its property source and its JournalRequest into the scope before
     * returning validity, so the body sees them even when the report is invalid.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        R report = getReport(scope);
        scope.setCurrent(Report.class, report);
        PropertyProvider.setCurrentGetProperty(scope, report.asGetProperty());
        scope.setCurrentJournalRequest(report.getJournalRequest());
        return report.isValid();
    }

    private final R getReport(Scope scope) {
        final Entry entry;
        final String title;

        // Built first so that every error report still carries the request derived from the tag
        // attributes.
        CJournalRequest reportJrequest = getReportJournalRequest(scope);
        ReportGenerator<R, S> reportGenerator = getGenerator(scope);
        // A null generator yields an error report instead of throwing, so isTrue returns the
        // report's validity.
        if (reportGenerator == null) {
            return createErrorReport("No generator could be determined for this report.", reportJrequest);
        }

        final S stats;
        final String reportName = getReportName(reportGenerator);

        // Entry-based generators need a resolved, eligible entry; any failure on the way becomes
        // an error report carrying the exception or a fixed message.
        if (reportGenerator.requiresEntry()) {
            try {
                entry = getReportScopeEntry(scope);
            }
            catch (AuthenticationException | JournalException e) {
                return createErrorReport(e.getMessage(), reportJrequest);
            }
            if (entry == null) {
                return createErrorReport("The required entry for this report could not be determined.",
                        reportJrequest);
            }

            if (!reportGenerator.isEligible(entry)) {
                return createErrorReport("The entry " + entry + " is the wrong type for this report.", reportJrequest);
            }

            // The title names the entry by its TractionId and title text: the report's name, " for "
            // and the id, ": " and the title.
            stats = reportGenerator.getStats(entry, reportJrequest);
            title = (reportName + " for " + entry.getTractionId()) + ": " + entry.getTitleText();
        }
        else {
            entry = null;

            // Rebuilds the request from the same scope attributes, calling
            // modifyReportJournalRequest a second time.
            reportJrequest = getReportJournalRequest(scope);
            // Title choice: all spaces, then a single space by display name, otherwise the display
            // names of the request's projects joined with ", " inside parentheses.
            if (reportJrequest.includesAllProjects()) {
                title = reportName + " for All Spaces";
            }
            else if (reportJrequest.getOnlyProject() != null) {
                title = reportName + " for " + reportJrequest.getOnlyProject().getDisplayName();
            }
            else {
                title = reportName + " ("
                        + StringUtil.join(Iterables.transform(Arrays.asList(reportJrequest.getProjects()), Project::getDisplayName), ", ")
                        + ")";
            }

            // entry is always null on this branch; the generator gets only the request.
            stats = reportGenerator.getStats(entry, reportJrequest);
        }
        return createReport(stats, title, reportJrequest);
    }

    /**
     * Returns the ReportGenerator that is to be used to generate the report.
     * 
     * @param scope the Scope for which the generator is needed
     * @return the report generator - if <tt>null</tt>, no report can be generated.
     */
    protected abstract ReportGenerator<R, S> getGenerator(Scope scope);

    /**
     * The report's name at the head of its title: by default its generator's display name.
     */
    protected String getReportName(ReportGenerator<R, S> reportGenerator) {
        return reportGenerator.getDisplayName();
    }

    /**
     * Creates an instance for the given generated stats.
     * 
     * @param stats
     *            the report stats
     */
    protected abstract R createReport(S stats, String title, CJournalRequest reportJrequest);

    /**
     * Creates an invalid Report, because of some prevention.
     * 
     * @param errorMessage
     *            an explanation that shall be displayed when the invalid Report is used
     * @return the invalid Report
     */
    protected abstract R createErrorReport(String errorMessage, CJournalRequest reportJrequest);

    /**
     * Attribute names read by this tag; the entry and space attributes are used only by the
     * private helpers below.
     */
    public static final String ATTR_GENERATOR = "generator";

    private static final String ATTR_GENERATOR_ENTRY = "generator_entry";
    private static final String ATTR_GENERATOR_PROJ = "generator_proj";

    /**
     * @return the reference entry for the report, or <tt>null</tt> if there is none
     * @throws JournalException
     *             when there is a problem acquiring the entry
     * @throws AuthenticationException
     *             when there is a problem acquiring the entry
     */
    protected Entry getReportScopeEntry(Scope scope) throws AuthenticationException, JournalException {
        // Without a generator_entry attribute the scope's current entry is used, which itself may
        // be null.
        TractionId scopeEntryId = getReportScopeEntryId(scope);
        if (scopeEntryId == null) {
            return scope.getCurrentEntry();
        }

        // An explicit entry is loaded through a clean JournalRequest, so filters from the current
        // request do not affect the lookup.
        return scope.getContext().getJournal().getEntry(scopeEntryId, scope.getContext().createCleanJournalRequest());
    }

    /**
     * Processes the {@value #ATTR_GENERATOR_ENTRY} attribute for the entry TractionID, if present.
     * 
     * @return the optional entry ID, or <tt>null</tt> if none given
     */
    private final TractionId getReportScopeEntryId(Scope scope) {
        String scopeEntrySpec = getAttributeValue(ATTR_GENERATOR_ENTRY, scope);
        if (StringUtils.isBlank(scopeEntrySpec)) {
            return null;
        }

        final Context context = scope.getContext();

        // Long.MIN_VALUE marks input that is not a number; numeric specs become an id, with
        // invalid ids turned into null, and anything else is parsed by the rapid selector.
        long scopeEntryFqid = NativeTypeConversion.stringToLong(scopeEntrySpec, Long.MIN_VALUE);
        if (scopeEntryFqid != Long.MIN_VALUE) {
            return TractionId.invalidToNull(context.getSdkFactory().createTractionId(context, scopeEntryFqid));
        }
        else {
            return context.getRapidSelector().parseTractionId(scopeEntrySpec);
        }
    }

    private final CJournalRequest getReportJournalRequest(Scope scope) {
        // Starts from a clean request so that only the report attributes and the subclass hook
        // shape it.
        final JournalRequest jreq = scope.getContext().createCleanJournalRequest();
        jreq.setProjects(getReportProjects(scope));
        final DateRange range = getReportRange(scope);
        // With no range found, the request keeps whatever focus range the clean request had.
        if (range != null) {
            jreq.setFocusRange(range);
        }
        // Runs last so subclasses can override the projects and range set above.
        modifyReportJournalRequest(scope, jreq);
        return jreq;
    }

    /**
     * Called to make modifications to the JournalRequest used by the report.
     */
    protected void modifyReportJournalRequest(Scope scope, JournalRequest jreq) {
    }

    /**
     * Processes the {@value #ATTR_GENERATOR_PROJ} attribute for the spaces that shall be used, if present.
     * 
     * @return the optional array of spaces, or <tt>null</tt> if none are to be used
     */
    private final Project[] getReportProjects(Scope scope) {
        final String scopeProjSpec = getAttributeValue(ATTR_GENERATOR_PROJ, scope);
        // Blank or "*" both mean no space restriction, returned as null.
        if (StringUtils.isBlank(scopeProjSpec) || "*".equals(scopeProjSpec)) {
            return null;
        }
        return scope.getContext().getSdkFactory().createProjects(scope.getContext(), scopeProjSpec, false);
    }

    /**
     * Returns the effective DateRange for this tag (or <tt>null</tt> if none can be determined).
     */
    protected final DateRange getReportRange(Scope scope) {
        // Raw dates are milliseconds; Long.MIN_VALUE means absent or not numeric.
        long sDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("sdateRaw", scope), Long.MIN_VALUE);
        long eDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("edateRaw", scope), Long.MIN_VALUE);

        Date sDate = null;
        Date eDate = null;

        if (sDateRaw != Long.MIN_VALUE) {
            // The raw value is taken as midnight GMT and shifted to the same calendar day in the
            // thread's time zone.
            sDate = DateUtil.cvtMidnightGmtToLocal(new Date(sDateRaw), ThreadLocalData.getTimeZone());
        }
        if (eDateRaw != Long.MIN_VALUE) {
            final Calendar eCal = DateFormats.getGregorianCalendarForDay(DateUtil.cvtMidnightGmtToLocal(new Date(eDateRaw),
                    ThreadLocalData.getTimeZone()));

            // Moves the end to 23:59:59.999 of its day, so the whole end day is inside the range.
            eCal.set(Calendar.HOUR_OF_DAY, 23);
            eCal.set(Calendar.MINUTE, 59);
            eCal.set(Calendar.SECOND, 59);
            eCal.set (Calendar.MILLISECOND, 999);
            eDate = eCal.getTime();
        }           

        // Precedence: raw start and end; raw start up to today; first journal entry up to raw end;
        // text sdate and edate only when both are non-blank; otherwise the current request's focus
        // range.
        if (sDate != null) {
            if (eDate != null) {
                return new StandardDateRange(sDate, eDate);
            }

            return new StandardDateRange(sDate, scope.getContext().getTodaysDate());
        }
        else if (eDate != null) {
            return new StandardDateRange(scope.getContext().getJournal().getFirstEntryDate(), eDate);
        }

        String sDateSpec = getAttributeValue("sdate", scope);
        String eDateSpec = getAttributeValue("edate", scope);
        if (StringUtils.isNotBlank(sDateSpec) && StringUtils.isNotBlank(eDateSpec)) {
            return new StandardDateRange(sDateSpec, eDateSpec);
        }

        return scope. getCurrentJournalRequest().getFocusRange();
    }
}
