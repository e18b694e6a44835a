/*
 * Sets up an on-time task completion report for contained NCs. getGenerator supplies a shared
 * generator constant from QMUtil, and modifyReportJournalRequest restricts the report's journal
 * request to the "qm_nc" index type.
 */
package com.bralatix.qm.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.OnTimeTaskCompletionReportSetupTag;
import com.bralatix.sdk.util.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.Report;
import com.bralatix.sdk.util.SdkServiceUtil;

/**
 * Sets up an on-time contained NC task completion report.
 */
public final class OnTimeContainedNCCompletionReportSetupTag
  extends OnTimeTaskCompletionReportSetupTag
{
    /**
     * Returns the same generator constant as the contained-NC view action's display, so both
     * produce the same kind of report.
     */
    protected final Report.Generator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats>
      getGenerator(Scope scope)
    {
        return QMUtil.ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS;
    }
    
    /**
     * Only on NCs.
     */
    @Override
    protected void modifyReportJournalRequest(Scope scope, JournalRequest jreq)
    {
        // Passes a one-element index-type set, which limits the request to entries indexed as
        // qm_nc.
        SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes
            (
                jreq,
                ImmutableSet.of("qm_nc")
            );
    }
}
