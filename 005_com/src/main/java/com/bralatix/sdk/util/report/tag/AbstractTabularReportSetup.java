/*
 * Builds a tabular report and publishes it to SDL scope variables. isTrue resolves the format from
 * the tag attribute or the view configuration and stores it as report.format. It then asks the
 * subclass's getReport for the report and hands the result to modifyScope, which publishes the
 * columns, headings, rows and, for CSV, a download file name. Authentication and configuration
 * failures make isTrue return false after delegating to the denial or failure handlers. When the
 * tag is true, evalTrueChildren swaps in a clean journal request as both the scope's current and
 * the context's default request, and try-with-resources puts the previous pair back afterwards,
 * even if a child throws.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularReport;
import com.bralatix.sdk.util.report.TabularReportColumnType;
import com.bralatix.sdk.util.report.TabularReportRow;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for SDL report setup tags for {@link TabularReport} reports.
 * Sets into scope {@code report.format}, {@code report.columns} (the column
 * names), {@code report.columnHeadings} (headings looked up by column name),
 * {@code report.rows} (the report) and, for CSV reports,
 * {@code report.csvFileName}. The children are evaluated with a clean
 * journal request, which is restored afterwards.
 */
public abstract class AbstractTabularReportSetup<T,
                                                 C extends TabularReportColumnType,
                                                 R extends TabularReportRow<T>,
                                                 P extends TabularReport<T,C,R>>
    extends BooleanScopeTag
{
    /** Name of the property or attribute that specifies the report format */
    protected static final String PROP_OR_ATTR_NAME_FORMAT = "format";

    /** Property that sets the base name of the CSV file (otherwise "report" is used) */
    protected static final String PROP_OR_ATTR_NAME_BASE_FILE_NAME = "base_file_name";

    /** A date pattern appended to the report file name */
    protected static final String CSV_FILE_NAME_DATE_FORMAT_SPEC = "yyyy_MM_dd";

    /**
     * Remembers the scope's previous current journal request and the context's previous default
     * one, so that close can put both back; after the first close the fields are cleared, isOpen
     * turns false and later closes do nothing.
     */
    private static final class RestoreJournalRequests
        implements Resource
    {
        private Scope scope;
        private CJournalRequest scopeJreq;
        private CJournalRequest defaultJreq;

        private RestoreJournalRequests(Scope scope, CJournalRequest scopeJreq, CJournalRequest defaultJreq)
        {
            this.scope = scope;
            this.scopeJreq = scopeJreq;
            this.defaultJreq = defaultJreq;
        }

        @Override
        public final boolean isOpen()
        {
            return this.scope != null;
        }

        @Override
        public final void close()
        {
            // Guard makes close idempotent, so restoring twice cannot overwrite requests set by
            // someone else in between.
            if (this.scope != null) {
                this.scope.setCurrentJournalRequest(this.scopeJreq);
                this.scope.getContext().setDefaultJournalRequest(this.defaultJreq);
                this.scope = null;
                this.defaultJreq = null;
                this.scopeJreq = null;
            }
        }
    }

    /**
     * Exposes column headings as properties keyed by column name. Each heading is computed on
     * every lookup, against whatever scope is current in the context at that moment, using the
     * report format captured when the object was built.
     */
    private final class ColumnHeadingsGetProperty
        implements GetProperty
    {
        private final Context context;
        private final String format;
        private final Map<String,C> name2column;

        private ColumnHeadingsGetProperty(Context context, String format, Set<C> columns)
        {
            this.context = context;
            this.format = format;

            // Guava's builder rejects duplicate keys at build time, so two columns sharing a name
            // make this constructor throw IllegalArgumentException; insertion order is kept for
            // getPropertyNames.
            final ImmutableMap.Builder<String,C> builder = ImmutableMap.builder();
            for (final C column : columns) {
                builder.put(column.getName(), column);
            }
            this.name2column = builder.build();
        }

        @Override
        public final String getProperty(String name)
        {
            final C column = this.name2column.get(name);
            // A name that is not a column yields null rather than an exception, so templates can
            // probe arbitrary names.
            if (column == null) {
                return null;
            }
            return column.getHeading(this.context.getCurrentScope(), this.format);
        }

        @Override
        public final String[] getPropertyNames()
        {
            return this.name2column.keySet().toArray(new String[this.name2column.size()]);
        }
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        scope.getContext();
        final String format = this.getFormat(scope);
        // Set before the report is built so report.format exists even when getReport fails; a null
        // format becomes the empty string.
        scope.setVariable("report.format", StringUtils.defaultString(format));
        try {
            final P report = this.getReport(scope, format);
            this.modifyScope(scope, report);
            return true;
        } catch (AuthenticationException authFail) {
            this.defaultOnDenied(scope, authFail);
            return false;
        } catch (ConfigurationException configBad) {
            // The label names this tag so the failure handler can say which setup failed; the mode
            // comes from the overridable getFailureMode.
            this.onFailed(scope, configBad, this.getFailureMode(configBad), "report setup (" + this.getName() + ")");
            return false;
        }
    }

    @Override
    public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException
    {
        // The returned resource must be closed for the caller's journal requests to come back;
        // try-with-resources guarantees that on both normal and exceptional exit.
        try (Resource mods = this.modifyJournalRequests(scope)) {
            super.evalTrueChildren(scope, out);
        }
    }

    /**
     * Subclasses build the report for the format spec, which is either the lowercased attribute
     * value or the configuration value as loaded.
     */
    protected abstract P getReport(Scope scope, String formatSpec) throws AuthenticationException;

    /**
     * Hook for choosing how a configuration failure is reported; every configuration failure is
     * treated as an error unless a subclass overrides this.
     */
    protected FailureMode getFailureMode(ConfigurationException configBad)
    {
        return FailureMode.ERROR;
    }

    /**
     * The tag attribute takes precedence over the view configuration's format property. Only the
     * attribute value is lowercased, so an attribute of "CSV" becomes "csv" while a configured
     * "CSV" is passed on unchanged; the CSV test in modifyScope is case-insensitive, so both paths
     * still match.
     */
    protected String getFormat(Scope scope)
    {
        final String fromAttr = this.getAttributeValueTrimmedOrNull(PROP_OR_ATTR_NAME_FORMAT, scope);
        if (fromAttr != null) {
            return fromAttr.toLowerCase();
        }
        return SimpleProperties.loadTrimmedOrEmpty(this.viewConfig(scope), PROP_OR_ATTR_NAME_FORMAT);
    }

    protected final String getCsvFileName(Scope scope)
    {
        // A missing or blank base name falls back to "report", and whitespace runs become single
        // underscores, so "Monthly  Users" becomes "Monthly_Users".
        final String name = ((String)StringUtils.defaultIfBlank(this.viewConfig(scope).getProperty(PROP_OR_ATTR_NAME_BASE_FILE_NAME), "report")).replaceAll("\\s+", "_");

        final String date = DateFormats.getDateFormat(CSV_FILE_NAME_DATE_FORMAT_SPEC).format(scope.getContext().getTodaysDate());

        // Mac user agents get no extension; others get ".csv", giving for example "report_"
        // followed by today's date in yyyy_MM_dd form, then ".csv".
        final String ext = scope.getContext().getUserAgent().isMac() ? "" : ".csv";
        return name + "_" + date + ext;
    }

    protected final void modifyScope(Scope scope, P report) throws AuthenticationException
    {
        final Set<C> columnsSet = report.getColumns();
        // Names are collected in the report's column iteration order into an immutable set, so
        // duplicate names collapse to one.
        final Set<String> columnNames = ImmutableSet.copyOf(columnsSet.stream().map(C::getName).iterator());
        final GetProperty columnHeadings = new ColumnHeadingsGetProperty(scope.getContext(), report.getFormat(), columnsSet);

        scope.setVariable("report.columns", columnNames);
        scope.setVariable("report.columnHeadings", columnHeadings);
        // The report object itself is the row source; templates iterate it as report.rows.
        scope.setVariable("report.rows", report);

        // Decided by the format the report carries, not the requested spec, and compared
        // case-insensitively against the CSV enum name.
        if (StandardTabularReportFormat.CSV.name().equalsIgnoreCase(report.getFormat())) {
            scope.setVariable("report.csvFileName", this.getCsvFileName(scope));
        }
    }

    /**
     * Captures both previous requests before replacing them with one shared clean request; the
     * caller owns the returned resource and must close it to restore them.
     */
    private final Resource modifyJournalRequests(Scope scope)
    {
        final Context context = scope.getContext();
        final CJournalRequest scopeJreq = scope.getCurrentJournalRequest();
        final CJournalRequest defaultJreq = context.getDefaultJournalRequest();
        final JournalRequest newJreq = context.createCleanJournalRequest();
        scope.setCurrentJournalRequest(newJreq);
        context.setDefaultJournalRequest(newJreq);
        return new RestoreJournalRequests(scope, scopeJreq, defaultJreq);
    }
}
