package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.report.CumulativeDurationReport;

/**
 * Abstract base for all the EventCumulativeDurationReport type reports.
 * 
 */
public abstract class ShowEventCumulativeDurationReport extends ShowReportViewAction<CumulativeDurationReport> {

    /**
     * @param config The config details for view action.
     */
    public ShowEventCumulativeDurationReport(Configuration config) {
        super(config);
    }

}
