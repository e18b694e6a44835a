/*
 * Report setup tag for on-time task completion whose generator is picked by the name in the tag's
 * "generator" attribute.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.OnTimeTaskCompletionReportSetupTag;
import com.bralatix.sdk.util.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.Report;
import com.bralatix.standardmeetings.OnTimeMeetingTaskCompletionReportGenerator;

public final class OnTimeMeetingTaskCompletionReportSetupTag extends OnTimeTaskCompletionReportSetupTag {

  protected final Report.Generator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator(final Scope scope) {
    // The attribute is read per scope on each call, and fromName maps it to a meeting report
    // generator.
    return OnTimeMeetingTaskCompletionReportGenerator.fromName(getAttributeValue("generator", scope));
  }

}
