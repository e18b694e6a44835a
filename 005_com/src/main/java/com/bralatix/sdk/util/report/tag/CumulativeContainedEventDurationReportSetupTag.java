/*
 * Chooses the cumulative duration generator from what the report scope points at. An entry in the
 * report scope selects the generator over that entry's contained events; otherwise the project's
 * contained events are reported.
 */
package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

public final class CumulativeContainedEventDurationReportSetupTag
    extends CumulativeDurationReportSetupTag
{
    @Override
    protected final ReportGenerator<CumulativeDurationReport,CumulativeDurationStats> getGenerator(Scope scope)
    {
        try {
            if (this.getReportScopeEntry(scope) != null) {
                return CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS;
            }
        } catch (AuthenticationException authFail) {
            try {
                authFail.bail(scope.getContext());
            } catch (IOException x) {
                Debug.logInfo(x, "Failed to redirect on failure to load entry");
            }
            throw new ViewCompleteException();
        } catch (JournalException nosqlError) {
            // Journal errors are rethrown unchecked because this override cannot declare checked
            // exceptions.
            throw TractionRuntimeException.fromException(nosqlError);
        }
        return CumulativeDurationReportEntryField.PROJECT_CONTAINED_EVENTS;
    }
}
