/*
 * Supplies the inherited on-time task completion report setup tag with a meeting-specific report
 * generator, found by passing the tag's "generator" attribute to
 * OnTimeMeetingTaskCompletionReportGenerator.fromName.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.report.tag.OnTimeTaskCompletionReportSetupTag;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.standardmeetings.OnTimeMeetingTaskCompletionReportGenerator;

public final class OnTimeMeetingTaskCompletionReportSetupTag extends OnTimeTaskCompletionReportSetupTag {

  public OnTimeMeetingTaskCompletionReportSetupTag(Configuration config) {
    super(config);
  }

  /**
   * The generator comes from the "generator" attribute, evaluated in the given scope on each call.
   */
  protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator(final Scope scope) {
    // The attribute value goes to fromName unchecked, so any handling of a missing or unknown name
    // happens there.
    return OnTimeMeetingTaskCompletionReportGenerator.fromName(getAttributeValue("generator", scope));
  }

}
