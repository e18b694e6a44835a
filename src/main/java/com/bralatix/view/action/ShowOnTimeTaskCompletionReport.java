package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;

/**
 * Abstract base for all the OnTimeTaskCompletion type reports.
 * 
 */
@Beta
public abstract class ShowOnTimeTaskCompletionReport extends ShowReportViewAction<OnTimeTaskCompletionReport> {

    /**
     * @param config The config details for view action.
     */
    public ShowOnTimeTaskCompletionReport(Configuration config) {
        super(config);
    }

}
