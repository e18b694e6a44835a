package com.bralatix.view.action;

import com.bralatix.sdk.util.report.CumulativeDurationReport;

/**
 * Base for actions that show {@link CumulativeDurationReport}s.
 *
 * @see ShowContainedEventCumulativeDurationReport for a contained entry report
 */
public abstract class ShowEventCumulativeDurationReport extends ShowReportViewAction<CumulativeDurationReport> {
}
