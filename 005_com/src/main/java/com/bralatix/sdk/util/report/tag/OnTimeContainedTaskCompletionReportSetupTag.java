/*
 * Chooses the on-time task completion generator from what the report scope points at. If the
 * report scope resolves to an entry, the generator over that entry's contained tasks is used.
 * Otherwise the generator over the project's contained tasks is used.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

@Beta
public final class OnTimeContainedTaskCompletionReportSetupTag
    extends OnTimeTaskCompletionReportSetupTag
{
    @Override
    protected final ReportGenerator<OnTimeTaskCompletionReport,OnTimeTaskCompletionStats> getGenerator(Scope scope)
    {
        try {
            if (this.getReportScopeEntry(scope) != null) {
                return OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS;
            }
        } catch (AuthenticationException authFail) {
            try {
                authFail.bail(scope.getContext());
            } catch (IOException x) {
                Debug.logInfo(x, "Failed to redirect on failure to load entry");
            }
            throw new ViewCompleteException();
        } catch (JournalException nosqlError) {
            // Journal errors become unchecked because this override cannot declare checked
            // exceptions.
            throw TractionRuntimeException.fromException(nosqlError);
        }
        return OnTimeTaskCompletionReportEntryField.PROJECT_CONTAINED_TASKS;
    }
}
