/*
 * View action that shows the on-time completion report for contained NCs. createActionDisplay
 * builds an inner display whose getGenerator returns the same QMUtil generator used by the setup
 * tag. validateConfiguration ignores the configuration it is given.
 */
package com.bralatix.qm.view.action;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.Report;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.ShowOnTimeTaskCompletionReport;
import com.bralatix.view.action.ShowReportViewAction;

import java.io.PrintWriter;

/**
 * Computes an on-time completion report for contained NCs.
 */
public final class ShowOnTimeContainedNCCompletionReport
  extends ShowOnTimeTaskCompletionReport
{
    /**
     * A non-static inner class, so its constructor can hand the enclosing action instance to the
     * ShowReportDisplay superclass.
     */
    private final class ShowOnTimeContainedNCCompletionReportDisplay
      extends ShowReportViewAction.ShowReportDisplay
    {
        /**
         * Constructor.
         */
        private ShowOnTimeContainedNCCompletionReportDisplay()
        {
            super(ShowOnTimeContainedNCCompletionReport.this);
        }
        
        /**
         * Sets up the contained NC version of the report.
         */
        @Override
        protected final Report.Generator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats>
            getGenerator()
        {
            // The generator is fixed, so the report kind does not depend on any configuration.
            return QMUtil.ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS;
        }
    }
    
    /**
     * No configuration is necessary because report is welded to KeyType NC.
     */
    @Override
    public final boolean validateConfiguration(Configuration config,
        PrintWriter errorStream)
    {
        // Returns false for any configuration and writes nothing to errorStream.
        return false;
    }
    
    @Override
    public final ViewActionDisplay createActionDisplay()
    {
        // Each call builds a new display bound to this action.
        return new ShowOnTimeContainedNCCompletionReportDisplay();
    }
}
