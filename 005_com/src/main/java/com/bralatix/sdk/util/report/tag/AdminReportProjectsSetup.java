/*
 * Builds the administrative projects report. getReport resolves the format spec to a
 * StandardTabularReportFormat and asks the context's journal for the basic projects report limited
 * to getColumns. The inherited isTrue then publishes the result to scope.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularReportRow;

import java.util.Set;

public class AdminReportProjectsSetup
    extends AbstractTabularReportSetup<Project,
                                       TabularProjectsReport.Column,
                                       TabularReportRow<Project>,
                                       TabularProjectsReport>
{
    @Override
    protected TabularProjectsReport getReport(Scope scope, String formatSpec) throws AuthenticationException
    {
        final Context context = scope.getContext();
        final StandardTabularReportFormat format = StandardTabularReportFormat.get(formatSpec);
        return context.getJournal().getBasicProjectsReport(context, format, this.getColumns(scope, formatSpec));
    }

    /**
     * Default columns for the given format spec, copied into an immutable set that keeps the order
     * getDefaults yields; subclasses can override this to choose different columns.
     */
    protected Set<TabularProjectsReport.Column> getColumns(Scope scope, String formatSpec)
    {
        return ImmutableSet.copyOf(TabularProjectsReport.Column.getDefaults(formatSpec).iterator());
    }
}
