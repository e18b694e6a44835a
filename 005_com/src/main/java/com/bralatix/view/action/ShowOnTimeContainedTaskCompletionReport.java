package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.io.PrintWriter;

/**
 * Shows {@link OnTimeTaskCompletionReport}s for contained tasks.
 * <p>
 * With no selected entry the project's contained tasks are reported; for an eligible
 * entry the entry's contained tasks are reported; otherwise there is no generator.
 */
public final class ShowOnTimeContainedTaskCompletionReport extends ShowOnTimeTaskCompletionReport {
    private final class ShowOnTimeContainedTaskCompletionReportDisplay
            extends ShowReportViewAction<OnTimeTaskCompletionReport>.ShowReportDisplay {

        private ShowOnTimeContainedTaskCompletionReportDisplay() {
        }

        /**
         * No entry gives the project's contained tasks. An eligible entry gives that entry's
         * tasks, and null hides the action.
         */
        @Override
        protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator() {
            final Entry entry = getEntry();
            if (entry == null) {
                return OnTimeTaskCompletionReportEntryField.PROJECT_CONTAINED_TASKS;
            }
            if (OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS.isEligible(entry)) {
                return OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS;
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
