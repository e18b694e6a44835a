/*
 * Shows the cumulative duration report for contained events. The report covers the whole project
 * when no entry is in scope and covers the entry when the entry is eligible. The only override is
 * the display's choice of generator. The base class uses that choice to decide visibility and to
 * fill the form properties, so a null generator hides the action.
 */
package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Variation on the base for contained event reports.
 * 
 */
@Beta
public final class ShowContainedEventCumulativeDurationReport extends ShowEventCumulativeDurationReport {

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
        protected final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getGenerator() {
            // An entry from the scope or view selects the per-entry generator, and no entry
            // selects the project-wide one.
            Entry entry = getEntry();
            if (entry == null) {
                // With no entry the project-wide generator is used, and the base class then
                // records the request's projects as the scope.
                return CumulativeDurationReportEntryField.PROJECT_CONTAINED_EVENTS;
            }
            // The entry generator decides for itself whether this entry qualifies.
            if (CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS.isEligible(entry)) {
                return CumulativeDurationReportEntryField.PM_ENTRY_CONTAINED_EVENTS;
            }
            // A present but ineligible entry yields null, which makes hasGeneratorAndEligibleEntry
            // false and so hides the action.
            return null;
        }
    }

    /**
     * @param config The config details for this instance of the view action.
     */
    public ShowContainedEventCumulativeDurationReport(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        // Replaces the display so that generator selection follows the rules above.
        return new ShowOnTimeContainedTaskCompletionReportDisplay(context);
    }
}
