/*
 * Tabular report tag for users. It converts the format text to a StandardTabularReportFormat and
 * requests the journal's basic users report with the columns from getColumns. The base class then
 * exposes that report's columns, headings and rows to the template.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularReportRow;
import com.bralatix.sdk.util.report.TabularUsersReport;

import java.util.Set;

public class AdminReportUsersSetup
   extends AbstractTabularReportSetup<
      User, TabularUsersReport.Column, TabularReportRow<User>, TabularUsersReport>
{
   public AdminReportUsersSetup(Configuration config) {
      super(config);
   }

   @Override
   protected TabularUsersReport getReport(Scope scope, String formatSpec)
      throws AuthenticationException
   {
      Context context = scope.getContext();
      StandardTabularReportFormat format = StandardTabularReportFormat.get(formatSpec);

      return context.getJournal().getBasicUsersReport(
         format,
         this.getColumns(scope, formatSpec));
   }

   /**
    * Overridable column choice; the default turns the format's default user columns into an
    * immutable set in their original order.
    */
   protected Set<TabularUsersReport.Column> getColumns(Scope scope, String formatSpec) {
      return ImmutableSet.copyOf(TabularUsersReport.Column.getDefaults(formatSpec).iterator());
   }
}
