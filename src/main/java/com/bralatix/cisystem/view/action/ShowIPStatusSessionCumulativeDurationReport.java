/*
 * Report view action that shows cumulative durations of IP status sessions, using a generator
 * chosen by configuration. The constructor reads the required generator property as a
 * CumulativeIPStatusSessionDurationReportGenerator enum value and keeps it. Each display made by
 * createActionDisplay returns that same generator from getGenerator, so one action always reports
 * with one configured generator.
 */
package com.bralatix.cisystem.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.cisystem.CumulativeIPStatusSessionDurationReportGenerator;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.ShowEventCumulativeDurationReport;
import com.bralatix.view.action.ShowReportViewAction;

@Beta
public final class ShowIPStatusSessionCumulativeDurationReport extends ShowEventCumulativeDurationReport {
	/**
	 * Holds no state of its own; it reaches the enclosing action's generator through the outer
	 * instance.
	 */
	private final class ShowOnTimeMeetingTaskCompletionReportDisplay
			extends ShowReportViewAction.ShowReportDisplay {
		private ShowOnTimeMeetingTaskCompletionReportDisplay(Context context) {
			super(context);
		}

		protected final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getGenerator() {
			return ShowIPStatusSessionCumulativeDurationReport.this.generator;
		}
	}
	// fields
	private final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> generator;

	@SuppressWarnings("unchecked")
	public ShowIPStatusSessionCumulativeDurationReport(Configuration config) {
		super(config);

		// The enum constant is cast to the generator type, an unchecked cast that the
		// constructor's annotation silences.
		this.generator = (ReportGenerator<CumulativeDurationReport, CumulativeDurationStats>) getRequiredEnumPropertyValue(config, "generator", CumulativeIPStatusSessionDurationReportGenerator.class);
	}

	public final ViewActionDisplay createActionDisplay(Context context) {
		return new ShowOnTimeMeetingTaskCompletionReportDisplay(context);
	}
}
