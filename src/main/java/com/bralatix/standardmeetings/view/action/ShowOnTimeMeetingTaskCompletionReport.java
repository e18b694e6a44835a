/*
 * Runs the on-time task completion report with a generator chosen by the action's "generator"
 * property, converted to the OnTimeMeetingTaskCompletionReportGenerator enum. The constructor
 * resolves that value once, and the display's getGenerator hands the stored value to the report
 * machinery. validateConfiguration repeats the same conversion so it can report a blank or
 * unrecognized value.
 */
package com.bralatix.standardmeetings.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.standardmeetings.OnTimeMeetingTaskCompletionReportGenerator;
import com.bralatix.view.action.ShowOnTimeTaskCompletionReport;
import com.bralatix.view.action.ShowReportViewAction;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * An alternative to {@link ShowOnTimeTaskCompletionReport} that uses the
 * meetings module's implementation for determining when something is
 * considered to be on-time or not.
 */
@Beta
public final class ShowOnTimeMeetingTaskCompletionReport extends ShowOnTimeTaskCompletionReport
{

	public ShowOnTimeMeetingTaskCompletionReport(Configuration config) {
		super(config);
		// Null is passed as the fallback to the conversion; validateConfiguration treats a null
		// result from this same call as unrecognized.
		this.generator = ObjectsUtil.enumFromString(OnTimeMeetingTaskCompletionReportGenerator.class, config.getProperty("generator"), null);
	}
	private volatile OnTimeMeetingTaskCompletionReportGenerator generator;

	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
	{
		String generatorStr = config.getProperty("generator");
		// A blank value and an unrecognized value each print a message when an error stream is
		// given and return true; only a value that converts to a generator returns false.
		if (StringUtils.isBlank(generatorStr)) {
			if (errorStream != null) errorStream.println("The required property 'generator' is missing.");
			return true;
		}

		OnTimeMeetingTaskCompletionReportGenerator testGenerator = ObjectsUtil.enumFromString(OnTimeMeetingTaskCompletionReportGenerator.class, generatorStr, null);
		if (testGenerator == null) {
			if (errorStream != null) {
				errorStream.println("The generator property value '" + generatorStr + "' is unrecognized.");
			}
			return true;
		}
		else {
			return false;
		}
	}


	@Override
	public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
	{
		// The display replaces the inherited one so the report uses this action's generator.
		return new ShowOnTimeMeetingTaskCompletionReportDisplay(context);
	}

	private final class ShowOnTimeMeetingTaskCompletionReportDisplay extends ShowReportViewAction.ShowReportDisplay
	{
		private ShowOnTimeMeetingTaskCompletionReportDisplay(final com.bralatix.sdk.Context context)
		{
			super(context);
		}

		@Override
		protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator()
		{
			// This is read from the volatile field on each call, so it reflects the
			// constructor's configuration.
			return ShowOnTimeMeetingTaskCompletionReport.this.generator;
		}
	}
}
