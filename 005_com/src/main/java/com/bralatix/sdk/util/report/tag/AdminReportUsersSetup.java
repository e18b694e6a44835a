/*
 * Builds the administrative users report. getReport resolves the format spec to a
 * StandardTabularReportFormat and asks the context's journal for the basic users report limited to
 * getColumns. The inherited setup logic then places the result in scope.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularReportRow;
import com.bralatix.sdk.util.report.TabularUsersReport;

import java.util.Set;

/**
 * Sets up a tabular report of all users.
 */
public class AdminReportUsersSetup
    extends AbstractTabularReportSetup<User,
                                       TabularUsersReport.Column,
                                       TabularReportRow<User>,
                                       TabularUsersReport>
{
    @Override
    protected TabularUsersReport getReport(Scope scope, String formatSpec) throws AuthenticationException
    {
        final Context context = scope.getContext();
        final StandardTabularReportFormat format = StandardTabularReportFormat.get(formatSpec);
        return context.getJournal().getBasicUsersReport(context, format, this.getColumns(scope, formatSpec));
    }

    /**
     * Default user columns for the given format spec, copied into an immutable set that keeps the
     * order getDefaults yields; subclasses can override this to pick other columns.
     */
    protected Set<TabularUsersReport.Column> getColumns(Scope scope, String formatSpec)
    {
        return ImmutableSet.copyOf(TabularUsersReport.Column.getDefaults(formatSpec).iterator());
    }
}
