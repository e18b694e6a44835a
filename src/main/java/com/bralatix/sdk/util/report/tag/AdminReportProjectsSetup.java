/*
 * Tabular report tag for projects. It converts the format text to a StandardTabularReportFormat
 * and asks the context's journal for its basic projects report, using the columns from getColumns.
 * The base class then publishes that report's columns, headings and rows to the scope.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularReportRow;

import java.util.Set;

public class AdminReportProjectsSetup
   extends AbstractTabularReportSetup<
      Project, TabularProjectsReport.Column, TabularReportRow<Project>, TabularProjectsReport>
{
   public AdminReportProjectsSetup(Configuration config) {
      super(config);
   }

   @Override
   protected TabularProjectsReport getReport(Scope scope, String formatSpec)
      throws AuthenticationException
   {
      Context context = scope.getContext();
      StandardTabularReportFormat format = StandardTabularReportFormat.get(formatSpec);

      return context.getJournal().getBasicProjectsReport(
         format,
         this.getColumns(scope, formatSpec));
   }

   /**
    * Overridable column choice; the default copies the column type's defaults for this format into
    * an immutable set in their iteration order.
    */
   protected Set<TabularProjectsReport.Column> getColumns(Scope scope, String formatSpec) {
      return ImmutableSet.copyOf(TabularProjectsReport.Column.getDefaults(formatSpec).iterator());
   }
}
