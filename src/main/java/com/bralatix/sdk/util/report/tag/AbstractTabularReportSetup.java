/*
 * Sets up a template scope for rendering a tabular report. isTrue resolves the output format, asks
 * the subclass for the report, and publishes its column names, headings and rows as scope
 * variables, plus a download file name for CSV. While the tag's body is evaluated, the scope's
 * current journal request and the context's default one are both replaced by a clean request, and
 * the returned resource puts the old ones back when it closes. Authentication failures go to the
 * default denied handling, and configuration failures go to onFailed with the mode from
 * getFailureMode; in both cases the tag evaluates to false.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This abstract class is the basis for tabular report tags.
 */
public abstract class AbstractTabularReportSetup<T, C extends TabularReportColumnType, R extends TabularReportRow<T>,
      P extends TabularReport<T, C, R>>
   extends BooleanScopeTag
{
   protected static final String PROP_OR_ATTR_NAME_FORMAT =
         "format";

   protected static final String PROP_OR_ATTR_NAME_BASE_FILE_NAME =
         "base_file_name";

   /**
    * Date pattern for the CSV name suffix: four-digit year, month and day joined by underscores.
    */
   protected static final String CSV_FILE_NAME_DATE_FORMAT_SPEC =
         "yyyy_MM_dd";

   /**
    * This class is {@link GetProperty} providing property names and values
    * based on the supplied tabular report column type.  Property names are
    * the column {@code column.name} values and corresponding property values
    * are the {@link TabularReportColumnType#getHeading(Scope, String) columnType.heading}
    */
   private final class ColumnHeadingsGetProperty
      implements GetProperty
   {
      private final Context context;
      private final String format;
      /**
       * ImmutableMap.Builder throws at build time on duplicate keys, so two columns with the same
       * name make the constructor fail.
       */
      private final Map<String, C> name2column;

      private ColumnHeadingsGetProperty(
            Context                      context,
            String                       format,
            Set<C>                       columns)
      {
         this.context = context;
         this.format = format;
         ImmutableMap.Builder<String, C> builder = ImmutableMap.builder();
         for (C column : columns) {
            builder.put(column.getName(), column);
         }
         this.name2column = builder.build();
      }

      @Override
      public final String getProperty(String name) {
         // Names that are not column names give null instead of an error.
         C column = this.name2column.get(name);
         if (column == null) {
            return null;
         }
         // The heading is worked out at each lookup, using whatever scope is current at that
         // moment rather than the scope used during setup.
         return column.getHeading(
               this.context.getCurrentScope(),
               this.format);
      }

      @Override
      public final Set<String> getPropertyNames() {
         return Collections.unmodifiableSet(
               this.name2column.keySet());
      }
   }

   public AbstractTabularReportSetup(Configuration config) {
      super(config);
   }

   @Override
   public final boolean isTrue(Scope scope) {
      Context context = scope.getContext();
      String format = this.getFormat(scope);
      // Set before the report is built, so report.format is visible even when report creation
      // fails; defaultString turns a null format into an empty string.
      scope.setVariable("report.format", StringUtils.defaultString(format));

      try {
         P report = this.getReport(scope, format);
         this.modifyScope(scope, report);
         return true;
      } catch (AuthenticationException e) {
         // Denied access is handled here and the tag becomes false instead of the exception
         // propagating.
         this.defaultOnDenied(scope, e);
      } catch (ConfigurationException e) {
         // The failure label includes the tag name, e.g. "report setup (x)" for a tag named x.
         this.onFailed(scope, e, this.getFailureMode(e), "report setup (" + this.getName() + ")");
      }
      return false;
   }

   @Override
   public final void evalTrueChildren(Scope scope, PrintWriter out)
      throws IOException
   {
      // try-with-resources restores the previous journal requests even if body evaluation throws.
      try (Resource mods = this.modifyJournalRequests(scope)) {
         super.evalTrueChildren(scope, out);
      }
   }

   protected abstract P getReport(Scope scope, String format)
      throws AuthenticationException;

   /**
    * Subclasses can override this to pick another mode for configuration failures; the default
    * reports an error.
    */
   protected FailureMode getFailureMode(ConfigurationException e) {
      return FailureMode.ERROR;
   }

   protected String getFormat(Scope scope) {
      // An attribute value takes precedence and is lowercased; the configured value is only
      // trimmed and keeps its case.
      String fromAttr = this
            .getAttributeValueTrimmedOrNull(PROP_OR_ATTR_NAME_FORMAT, scope);
      if (fromAttr != null) {
         return fromAttr.toLowerCase();
      }

      return SimpleProperties
            .loadTrimmedOrEmpty(this.viewConfig(scope), PROP_OR_ATTR_NAME_FORMAT);
   }

   /**
    * This method computes a file name for CSV report output.  The
    * {@code base_file_name} property is the prefix that will be used
    * for the name, followed by a date in {@value CSV_FILE_NAME_DATE_FORMAT_SPEC}
    * format.
    */
   protected final String getCsvFileName(Scope scope) {
      String name = StringUtils.defaultIfBlank(
            this.viewConfig(scope).getProperty(
                  PROP_OR_ATTR_NAME_BASE_FILE_NAME),
            "report");

      // Each whitespace run becomes one underscore, e.g. "Weekly Report" becomes "Weekly_Report",
      // before "_" and today's date are appended.
      name = name.replaceAll("\\s+", "_");

      name += "_" + DateFormats.getDateFormat(CSV_FILE_NAME_DATE_FORMAT_SPEC)
                  .format(scope.getContext().getTodaysDate());

      // The ".csv" extension is added for every user agent except Mac ones.
      if (!scope.getContext().getUserAgent().isMac()) {
         name += ".csv";
      }

      return name;
   }

   protected final void modifyScope(Scope scope, P report)
      throws AuthenticationException
   {
      Set<C> columns = report.getColumns();
      // ImmutableSet keeps the iteration order of the report's columns and drops repeated names.
      Set<String> columnNames = ImmutableSet.copyOf(
            columns.stream()
               .map(TabularReportColumnType::getName)
               .iterator());

      GetProperty columnHeadings = new ColumnHeadingsGetProperty(
            scope.getContext(),
            report.getFormat(),
            columns);

      scope.setVariable("report.columns", columnNames);
      scope.setVariable("report.columnHeadings", columnHeadings);

      // The report object itself is bound as the rows variable.
      scope.setVariable("report.rows", report);

      // Compared case-insensitively with the enum constant's name, so only a CSV report gets a
      // file name variable.
      if (StandardTabularReportFormat.CSV.name().equalsIgnoreCase(report.getFormat())) {
         scope.setVariable("report.csvFileName", this.getCsvFileName(scope));
      }
   }

   /**
    * This method sets up a clean journal request for creating the report,
    * since the scope-based journal requests of the {@link Scope} or
    * {@link Context} would affect the computed stats.  Closing the returned
    * resource restores the previous journal requests.
    *
    * @param scope the scope whose journal requests are replaced
    */
   private final Resource modifyJournalRequests(Scope scope) {
      Context context = scope.getContext();
      // Both requests are captured before being replaced, so closing the resource can put back
      // exactly these.
      CJournalRequest scopeJreq = scope.getCurrentJournalRequest();
      CJournalRequest defaultJreq = context.getDefaultJournalRequest();

      JournalRequest newJreq = context.createCleanJournalRequest();
      // The same clean request becomes both the scope's current request and the context's default.
      scope.setCurrentJournalRequest(newJreq);
      context.setDefaultJournalRequest(newJreq);

      return new RestoreJournalRequests(scope, scopeJreq, defaultJreq);
   }

   private static final class RestoreJournalRequests
      implements Resource
   {
      /**
       * These fields are nulled on close, which makes isOpen false and a second close a no-op.
       */
      private Scope scope;
      private CJournalRequest scopeJreq;
      private CJournalRequest defaultJreq;

      private RestoreJournalRequests(
            Scope scope,
            CJournalRequest scopeJreq,
            CJournalRequest defaultJreq)
      {
         this.scope = scope;
         this.scopeJreq = scopeJreq;
         this.defaultJreq = defaultJreq;
      }

      @Override
      public final boolean isOpen() {
         return this.scope != null;
      }

      @Override
      public final void close() {
         if (this.scope != null) {
            this.scope.setCurrentJournalRequest(this.scopeJreq);
            this.scope.getContext().setDefaultJournalRequest(this.defaultJreq);
            this.scope = null;
            this.scopeJreq = null;
            this.defaultJreq = null;
         }
      }
   }
}
