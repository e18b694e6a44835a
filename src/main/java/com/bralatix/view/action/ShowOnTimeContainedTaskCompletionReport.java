/*
 * Shows the on-time task completion report for contained tasks. The report covers the whole
 * project when no entry is in scope and covers the entry when the entry is eligible. The display
 * overrides only the generator choice. The base class uses that choice for visibility and for the
 * form properties, so a null generator hides the action.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Variation on the base for contained task reports.
 * 
 */
public final class ShowOnTimeContainedTaskCompletionReport extends ShowOnTimeTaskCompletionReport {

    /**
     * Display mode for opening the report as a tool based on report context.
     */
    private final class ShowOnTimeContainedTaskCompletionReportDisplay
            extends ShowReportDisplay {

        private ShowOnTimeContainedTaskCompletionReportDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.view.action.ShowReportViewAction.ShowReportDisplay#getGenerator()
         */
        @Override
        protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator() {
            // An entry from the scope or view selects the per-entry generator, and no entry
            // selects the project-wide one.
            Entry entry = getEntry();
            if (entry == null) {
                // With no entry the project-wide generator is used, and the base class records the
                // request's projects as the scope.
                return OnTimeTaskCompletionReportEntryField.PROJECT_CONTAINED_TASKS;
            }
            // The entry generator itself decides whether this entry qualifies.
            if (OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS.isEligible(entry)) {
                return OnTimeTaskCompletionReportEntryField.PM_ENTRY_CONTAINED_TASKS;
            }
            // An ineligible entry yields null, which makes hasGeneratorAndEligibleEntry false, so
            // the action is not offered.
            return null;
        }
    }

    /**
     * @param config The config details for this instance of the view action.
     */
    public ShowOnTimeContainedTaskCompletionReport(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        return new ShowOnTimeContainedTaskCompletionReportDisplay(context);
    }
}
