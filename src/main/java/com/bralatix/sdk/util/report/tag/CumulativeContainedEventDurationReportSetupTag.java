/*
 * Chooses the contained-events generator for a cumulative duration report. It uses the entry-level
 * generator when the report scope resolves to an entry, and the project-level one otherwise. An
 * access failure while loading the entry calls the exception's bail on the context and then ends
 * the view, while journal failures are rethrown as unchecked exceptions.
 */
package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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
   public CumulativeContainedEventDurationReportSetupTag(Configuration config) {
      super(config);
   }

   @Override
   protected final ReportGenerator<CumulativeDurationReport,CumulativeDurationStats> getGenerator(Scope scope) {
      try {
         // A null scope entry falls through to the project-level generator below.
         if (this.getReportScopeEntry(scope) != null) {
            return CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS;
         }
      } catch (AuthenticationException e) {
         try {
            // If bail fails with an IOException, that failure is only logged, and
            // ViewCompleteException still stops rendering.
            e.bail(scope.getContext());
         } catch (IOException x) {
            Debug.logInfo(x, "Failed to redirect on failure to load entry");
         }
         throw new ViewCompleteException();
      } catch (JournalException e) {
         throw TractionRuntimeException.fromException(e);
      }
      return CumulativeDurationReportEntryField.PROJECT_CONTAINED_EVENTS;
   }
}
