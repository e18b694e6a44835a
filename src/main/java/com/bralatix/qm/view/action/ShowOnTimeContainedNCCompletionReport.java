/*
 * Exposes the on-time completion report for NCs contained in a project as a view action. The
 * action hands each request a display built from the shared report display, with only the report
 * generator swapped for the contained-NC generator from QMUtil.
 */
package com.bralatix.qm.view.action;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.ShowOnTimeTaskCompletionReport;
import com.bralatix.view.action.ShowReportViewAction;

import java.io.PrintWriter;

/**
 * Shows the on-time completion report for NCs contained in a project.
 */
public final class ShowOnTimeContainedNCCompletionReport extends ShowOnTimeTaskCompletionReport {

  public ShowOnTimeContainedNCCompletionReport(Configuration config) {
    super(config);
  }

  @Override
  public final ViewActionDisplay createActionDisplay(Context context) {
    // A new display is built per call, bound to the caller's context.
    return new ShowOnTimeContainedNCCompletionReportDisplay(context);
  }
  
  /**
   * Non-static, so each display keeps a reference to the action that created it; only the
   * generator is overridden.
   */
  private final class ShowOnTimeContainedNCCompletionReportDisplay extends ShowReportViewAction.ShowReportDisplay {

    private ShowOnTimeContainedNCCompletionReportDisplay(Context context) {
      super(context);
    }

    @Override
    protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator() {
      // Same generator as OnTimeContainedNCCompletionReportSetupTag, so the view and the tag
      // agree.
      return QMUtil.ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS;
    }
  }

  /**
   * Ignores both arguments and returns false.
   */
  @Override
  public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    return false;
  }
}
