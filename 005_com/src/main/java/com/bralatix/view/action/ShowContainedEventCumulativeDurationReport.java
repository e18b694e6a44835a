package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.io.PrintWriter;

/**
 * Shows {@link CumulativeDurationReport}s for contained events.
 * <p>
 * With no selected entry the project's contained events are reported; for an eligible
 * entry the entry's contained events are reported; otherwise there is no generator.
 */
@Beta
public final class ShowContainedEventCumulativeDurationReport extends ShowEventCumulativeDurationReport {
    /**
     * Eligibility is tested with the contained-events report field, the same one as the
     * generator returned.
     */
    private final class ShowOnTimeContainedTaskCompletionReportDisplay
            extends ShowReportViewAction<CumulativeDurationReport>.ShowReportDisplay {

        private ShowOnTimeContainedTaskCompletionReportDisplay() {
        }

        /**
         * No entry gives a project-wide report. An eligible entry gives an entry report, and null
         * hides the action.
         */
        @Override
        protected final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getGenerator() {
            final Entry entry = getEntry();
            if (entry == null) {
                return CumulativeDurationReportEntryField.PROJECT_CONTAINED_EVENTS;
            }
            if (CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS.isEligible(entry)) {
                return CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS;
            }
            return null;
        }
    }

    /**
     * Verify this configuration for this handler.
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        //config all optional.
        return false;
    }

    /**
     * Gets an action display.
     */
    @Override
    public final ViewActionDisplay createActionDisplay() {
        return new ShowOnTimeContainedTaskCompletionReportDisplay();
    }
}
