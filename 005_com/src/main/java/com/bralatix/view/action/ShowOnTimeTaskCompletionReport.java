package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;

/**
 * Base for actions that show {@link OnTimeTaskCompletionReport}s.
 *
 * @see ShowOnTimeContainedTaskCompletionReport for a contained entry report
 */
@Beta
public abstract class ShowOnTimeTaskCompletionReport extends ShowReportViewAction<OnTimeTaskCompletionReport> {
}
