/*
 * Sets up the on-time task completion report for NC entries contained in a project. It plugs in a
 * report generator held by QMUtil and narrows the report's journal request to the qm_nc index
 * type. Neither hook reads the scope argument.
 */
package com.bralatix.qm.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.util.report.tag.OnTimeTaskCompletionReportSetupTag;

public final class OnTimeContainedNCCompletionReportSetupTag extends OnTimeTaskCompletionReportSetupTag {

  public OnTimeContainedNCCompletionReportSetupTag(Configuration config) {
    super(config);
  }

  @Override
  protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator(Scope scope) {
    // The same shared generator instance from QMUtil is returned on every call.
    return QMUtil.ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS;
  }
  
  @Override
  protected void modifyReportJournalRequest(Scope scope, JournalRequest jreq) {
    // Limits the entries the report counts to those indexed as qm_nc. Other entry types are left
    // out of the completion figures.
    SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(jreq, ImmutableSet.of("qm_nc"));
  }
}
