/*
 * Chooses the contained-tasks generator for an on-time task completion report. It uses the
 * entry-level generator when the report scope resolves to an entry, and the project-level one
 * otherwise. An access failure while loading the entry calls the exception's bail on the context
 * and then ends the view with ViewCompleteException, while journal failures are rethrown as
 * unchecked exceptions.
 */
package com.bralatix.sdk.util.report.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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
   public OnTimeContainedTaskCompletionReportSetupTag(Configuration config) {
      super(config);
   }

   @Override
   protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator(Scope scope) {
      try {
         // A null scope entry falls through to the project-level contained-tasks generator at the
         // end.
         if (this.getReportScopeEntry(scope) != null) {
            return OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS;
         }
      } catch (AuthenticationException e) {
         try {
            // If bail fails with an IOException, that failure is only logged, and rendering still
            // stops through the exception thrown below.
            e.bail(scope.getContext());
         } catch (IOException x) {
            Debug.logInfo(x, "Failed to redirect on failure to load entry");
         }
         throw new ViewCompleteException();
      } catch (JournalException e) {
         throw TractionRuntimeException.fromException(e);
      }
      return OnTimeTaskCompletionReportEntryField.PROJECT_CONTAINED_TASKS;
   }
}
