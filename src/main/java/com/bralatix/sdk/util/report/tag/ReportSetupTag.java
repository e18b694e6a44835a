package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag will generate a Report instance from the provided report generator and an optional entry subject. The
 * generated stats report will be made available in the current {@link Scope} as a {@link GetProperty} (and as the
 * current report instance). In addition, the current {@link JournalRequest} within the scope will be replaced by the
 * journal request used for the report.
 * <p>The entry used as the subject for the report, if relevant, will be determined as follows:
 * <ol>
 * <li>if the 'generator_entry' tag attribute is blank, the current scope entry will be used</li>
 * <li>if the 'generator_entry' tag attribute is a numeric FQID, that entry will be used</li>
 * <li>otherwise the entry determined by resolving the 'generator_entry' tag attribute using the rapid selector</li>
 * </ol>
 * An identified entry is retrieved from {@link Context#getJournal()} using a clean journal request. If no entry
 * is identified but one is required then the report will be an error report.
 * </p>
 * <p>The journal request used to generate the report will use the projects indicated by the 'generator_proj'
 * attribute value, which may contain IDs or names of projects. If it is blank or the '*' wild card, no project
 * filter is set.</p>
 * <p>Furthermore, a date range filter for the request may be indicated in the following manners:
 * <ol>
 * <li>the attributes &quot;sdateRaw&quot; and &quot;edateRaw&quot; containing date Long values at GMT midnight.
 * These are converted to local time, with the end boundary moved to 23:59:59.999 of its day. A missing start is
 * completed with the journal's first entry date, a missing end with today's date.</li>
 * <li>the attributes &quot;sdate&quot; and &quot;edate&quot;, which, if both are given, will be parsed using
 * {@link StandardDateRange#StandardDateRange(String, String)}.</li>
 * <li>otherwise the focus range of the scope's current journal request is used.</li>
 * </ol>
 * </p>
 * <p>If subclasses wish to do anything additional at the journal request level, they need only provide an
 * implementation for the method
 * {@link #modifyReportJournalRequest(Scope, JournalRequest)}.</p>
 *
 * @param <R> the {@link Report} generated implementation to provide
 * @param <S> the implementation of report stats, backing report instances
 */
public abstract class ReportSetupTag<R extends Report, S> extends BooleanScopeTag {

    /**
     * Base for a report that supports most of the fields of the {@link Report} type.
     * <p>The {@link GetProperty} instance accessible from {@link #asGetProperty()} returns <code>null</code> values
     * and an empty name set when {@link #stats} is <code>null</code>, and otherwise delegates to
     * {@link #getValue(String)} and {@link #getValueNames()}.</p>
     */
    protected static abstract class GeneratedReport<S> implements Report {

        protected final S stats;

        protected final String title;

        protected final String errorMessage;

        protected final CJournalRequest reportJrequest;

        /**
         * Every property lookup goes through this wrapper, so subclasses never see null stats in
         * getValue or getValueNames.
         */
        private final GetProperty asGetProperty = new GetProperty() {

            @Override
            public final String getProperty(final String name) {
                if (stats == null) {
                    return null;
                }
                return getValue(name);
            }

            @Override
            public final Set<String> getPropertyNames() {
                if (stats == null) {
                    return ImmutableSet.of();
                }
                return getValueNames();
            }

        };

        protected GeneratedReport(final S stats, final String title, final CJournalRequest reportJrequest,
                final String errorMessage) {
            this.stats = stats;
            this.title = title;
            this.reportJrequest = reportJrequest;
            this.errorMessage = errorMessage;
        }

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
         * Fails with a NullPointerException if the report was built with a null journal request.
         */
        public final Context getContext() {
            return reportJrequest.getContext();
        }

        /**
         * Provides an implementation for {@link GetProperty#getProperty(String)} on non-<code>null</code>
         * {@link #stats}.
         * @param name see {@link GetProperty}
         * @return see {@link GetProperty}
         */
        protected abstract String getValue(String name);

        /**
         * Provides an implementation for {@link GetProperty#getPropertyNames()} on non-<code>null</code>
         * {@link #stats}.
         * @return see {@link GetProperty}
         */
        protected abstract Set<String> getValueNames();

    }

    private static final String ATTR_GENERATOR_PROJ = "generator_proj";

    private static final String ATTR_GENERATOR_ENTRY = "generator_entry";

    /**
     * The attribute name for a supported data generator.
     */
    public static final String ATTR_GENERATOR = "generator";

    /**
     * @param config the configuration passed to the super constructor
     */
    public ReportSetupTag(final Configuration config) {
        super(config);
    }

    /**
     * The report, its GetProperty and its journal request are all put in scope before returning,
     * so an error report is still visible to the page even when the tag evaluates false.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        final R report = getReport(scope);
        scope.setCurrent(Report.class, report);
        PropertyProvider.setCurrentGetProperty(scope, report.asGetProperty());
        scope.setCurrentJournalRequest(report.getJournalRequest());
        return report.isValid();
    }

    private final R getReport(final Scope scope) {
        //
        // Journal request
        //
        CJournalRequest reportJrequest = getReportJournalRequest(scope);
        //
        // Generator
        //
        final ReportGenerator<R, S> reportGenerator = getGenerator(scope);
        if (reportGenerator == null) {
            return createErrorReport("No generator could be determined for this report.", reportJrequest);
        }
        //
        // Entry
        //
        final S stats;
        final String title;
        final String reportName = getReportName(reportGenerator);
        if (reportGenerator.requiresEntry()) {
            final Entry entry;
            try {
                // Lookup failures become an error report instead of propagating to the page.
                entry = getReportScopeEntry(scope);
            } catch (final AuthenticationException | JournalException e) {
                return createErrorReport(e.getMessage(), reportJrequest);
            }
            if (entry == null) {
                return createErrorReport("The required entry for this report could not be determined.",
                        reportJrequest);
            }
            if (!reportGenerator.isEligible(entry)) {
                return createErrorReport("The entry " + entry + " is the wrong type for this report.",
                        reportJrequest);
            }
            //
            // Stats
            // Title
            //
            stats = reportGenerator.getStats(entry, reportJrequest);
            // The title uses the entry's id and its title text.
            title = reportName + " for " + entry.getTractionId() + ": " + entry.getTitleText();
        } else {
            // Builds a fresh journal request, which runs getReportProjects, getReportRange and
            // modifyReportJournalRequest a second time.
            reportJrequest = getReportJournalRequest(scope);
            //
            // Title
            //
            if (reportJrequest.includesAllProjects()) {
                title = reportName + " for All Spaces";
            } else if (reportJrequest.getOnlyProject() != null) {
                title = reportName + " for " + reportJrequest.getOnlyProject().getDisplayName();
            } else {
                title = reportName + " ("
                        + StringUtil.join(reportJrequest.getProjects().stream().map(Project::getDisplayName), ", ")
                        + ")";
            }

            //
            // Stats
            //
            stats = reportGenerator.getStats(null, reportJrequest);

        }

        //
        // Report
        //
        return createReport(stats, title, reportJrequest);
    }

    /**
     * Returns the report generator implementation that should be used.
     * @param scope the current scope
     * @return see above; may be <code>null</code> if no generator can be determined
     */
    protected abstract ReportGenerator<R, S> getGenerator(final Scope scope);

    /**
     * The report's name at the head of its title: by default its generator's display name.
     */
    protected String getReportName(final ReportGenerator<R, S> reportGenerator) {
        return reportGenerator.getDisplayName();
    }

    /**
     * Returns an actual report instance from the provided parameters.
     * @param stats the generated stats required by the report
     * @param title the title for the report
     * @param reportJrequest the journal request used for this report
     * @return a report instance backed by the given variables
     */
    protected abstract R createReport(final S stats, final String title,
            final CJournalRequest reportJrequest);

    /**
     * Returns an error report instance from the provided parameters.
     * @param errorMessage the error message to use as the generated report's error message
     * @param reportJrequest the journal request used for this report
     * @return a report instance backed by the given variables
     */
    protected abstract R createErrorReport(final String errorMessage, CJournalRequest reportJrequest);

    protected Entry getReportScopeEntry(final Scope scope) throws AuthenticationException, JournalException {
        final TractionId scopeEntryId = getReportScopeEntryId(scope);
        if (scopeEntryId == null) {
            return scope.getCurrentEntry();
        }
        // A clean journal request is used to fetch the entry named by the attribute, not the
        // scope's current request.
        return scope.getContext().getJournal().getEntry(scopeEntryId, scope.getContext().createCleanJournalRequest());
    }

    private final TractionId getReportScopeEntryId(final Scope scope) {
        final String scopeEntrySpec = getAttributeValue(ATTR_GENERATOR_ENTRY, scope);
        if (StringUtils.isBlank(scopeEntrySpec)) {
            return null;
        }
        final Context context = scope.getContext();
        // Long.MIN_VALUE marks text that is not a number, so that value itself can never be used
        // as an FQID.
        long scopeEntryFqid = NativeTypeConversion.stringToLong(scopeEntrySpec, Long.MIN_VALUE);
        //
        // If this is an FQID value, use it directly
        //
        if (scopeEntryFqid != Long.MIN_VALUE) {
            // Ids that are invalid become null, which the caller then reports as a missing entry.
            return TractionId.invalidToNull(context.getSdkFactory().createTractionId(scopeEntryFqid));
        }
        //
        // Otherwise, give it a shot with the rapid selector
        //
        return context.getRapidSelector().parseTractionId(scopeEntrySpec);
    }

    /*
     * Builds the journal request for the report from the project and date range attributes, then lets subclasses
     * adjust it through modifyReportJournalRequest.
     */
    private final CJournalRequest getReportJournalRequest(final Scope scope) {
        final JournalRequest jreq = scope.getContext().createCleanJournalRequest();
        // A null project set comes from a blank or "*" attribute and means no project filter.
        jreq.setProjects(getReportProjects(scope));
        final DateRange range = getReportRange(scope);
        // With no range, the clean request keeps its own default focus range.
        if (range != null) {
            jreq.setFocusRange(range);
        }
        // Subclasses adjust the request last, after the projects and range are set.
        modifyReportJournalRequest(scope, jreq);
        return jreq;
    }

    /**
     * Provides a hook for mutating the report journal request.
     *
     * @param scope the current page scope
     * @param jreq the journal request to modify
     */
    protected void modifyReportJournalRequest(final Scope scope, final JournalRequest jreq) {
        // let subclasses implement this
    }

    private final Set<? extends Project> getReportProjects(final Scope scope) {
        final String scopeProjSpec = getAttributeValue(ATTR_GENERATOR_PROJ, scope);
        // Leading or trailing spaces around "*" make it a project spec rather than the wildcard.
        if (StringUtils.isBlank(scopeProjSpec) || "*".equals(scopeProjSpec)) {
            return null;
        }
        //
        // This spec can contain fqids or names
        //
        return scope.getContext().getSdkFactory().createProjectsFromIdsOrNames(scopeProjSpec);
    }

    /**
     * Provides a protected method for subclasses to use to lookup a date range from the "sdateRaw"/"edateRaw" or
     * "sdate"/"edate" tag attributes.
     * @param scope the current scope
     * @return the date range for the report, or the focus range of the current journal request if none is indicated
     */
    protected final DateRange getReportRange(final Scope scope) {
        //
        // Date range normalization, if any
        //
        final long sDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("sdateRaw", scope), Long.MIN_VALUE);
        // As with the start date, a non-numeric or missing value leaves the end date unset.
        final long eDateRaw = NativeTypeConversion.stringToLong(getAttributeValue("edateRaw", scope), Long.MIN_VALUE);
        final Date sDate;
        if (sDateRaw == Long.MIN_VALUE) {
            sDate = null;
        } else {
            sDate = DateUtil.cvtMidnightGmtToLocal(new Date(sDateRaw), ThreadLocalData.getTimeZone());
        }
        final Date eDate;
        if (eDateRaw == Long.MIN_VALUE) {
            eDate = null;
        } else {
            // The end is moved to the last millisecond of its local day, so entries from that
            // whole day are included.
            final Calendar eCal =
                    DateFormats.getGregorianCalendarForDay(
                            DateUtil.cvtMidnightGmtToLocal(new Date(eDateRaw), ThreadLocalData.getTimeZone()));
            eCal.set(Calendar.HOUR_OF_DAY, 23);
            eCal.set(Calendar.MINUTE, 59);
            eCal.set(Calendar.SECOND, 59);
            eCal.set(Calendar.MILLISECOND, 999);
            eDate = eCal.getTime();
        }
        if (sDate != null) {
            if (eDate != null) {
                return new StandardDateRange(sDate, eDate);
            }
            // Without an end date, the range runs up to today's date.
            return new StandardDateRange(sDate,
                    scope.getContext().getTodaysDate());
        }
        if (eDate != null) {
            // Without a start date, the range starts at the journal's first entry date.
            return new StandardDateRange(scope.getContext().getJournal().getFirstEntryDate(), eDate);
        }
        //
        // No raw dates were given; both sdate and edate are needed to build a range from the date specs,
        // otherwise the focus range of the current journal request is used
        //
        final String sDateSpec = getAttributeValue("sdate", scope);
        final String eDateSpec = getAttributeValue("edate", scope);
        // If only one of sdate and edate is given, both are ignored.
        if (StringUtils.isNotBlank(sDateSpec)
                && StringUtils.isNotBlank(eDateSpec)) {
            return new StandardDateRange(sDateSpec, eDateSpec);
        }
        // Falls back to the focus range of the scope's current journal request.
        return scope.getCurrentJournalRequest().getFocusRange();
    }

}
