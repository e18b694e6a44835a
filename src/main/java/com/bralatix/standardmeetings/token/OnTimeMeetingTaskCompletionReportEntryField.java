/*
 * Entry field that produces an on-time task completion report for meetings, with the report
 * generator chosen by the 'generator' property. The constructor parses that property into an
 * OnTimeMeetingTaskCompletionReportGenerator and keeps null when it matches no constant.
 * getReportGenerator passes the stored value to the superclass. Validation runs the superclass
 * checks first, then requires the property to be present, recognized and not ALL.
 */
package com.bralatix.standardmeetings.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.standardmeetings.OnTimeMeetingTaskCompletionReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class OnTimeMeetingTaskCompletionReportEntryField extends OnTimeTaskCompletionReportEntryField {

  public OnTimeMeetingTaskCompletionReportEntryField(Configuration config) {
    super(config);
    generator = ObjectsUtil.enumFromString(OnTimeMeetingTaskCompletionReportGenerator.class, config.getProperty("generator"), null);
  }

  private  volatile  OnTimeMeetingTaskCompletionReportGenerator
    generator;

  @Override
  public final
  boolean
  validateConfiguration(
    final Configuration config,
    final PrintWriter   errorStream)
  {
    // Superclass errors take precedence; the generator checks run only on configurations the
    // superclass accepts.
    if (super.validateConfiguration(config, errorStream)) return true;

    final String generatorStr = config.getProperty("generator");

    // Blank covers null, empty and whitespace-only values.
    if (StringUtils.isBlank(generatorStr)) {
      // With a null errorStream the message is skipped, but the result is still true.
      if (errorStream != null) errorStream.println("The required property 'generator' is missing.");
      return true;
    }

    final OnTimeMeetingTaskCompletionReportGenerator testGenerator =
      ObjectsUtil.enumFromString(OnTimeMeetingTaskCompletionReportGenerator.class, generatorStr, null);

    if (testGenerator == null) {
      if (errorStream != null) errorStream.println("The generator property value '" + generatorStr + "' is unrecognized.");
      return true;
    }

    // ALL parses as a valid constant but is refused here.
    if (testGenerator == OnTimeMeetingTaskCompletionReportGenerator.ALL) {
      if (errorStream != null) errorStream.println("The generator property cannot be 'all'." +
                        " (Must be one of 'meeting', 'profile', or 'profile_meetings'.)");
      return true;
    }

    return false;
  }


  protected final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getReportGenerator()
  {
    // Null when the configuration named no recognized generator.
    return generator;
  }

}
