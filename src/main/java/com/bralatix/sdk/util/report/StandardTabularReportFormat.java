package com.bralatix.sdk.util.report;

import com.bralatix.sdk.ConfigurationException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

public enum StandardTabularReportFormat {
  HTML,
  CSV,
  ;

  /**
   * Returns the {@link StandardTabularReportFormat} that matches formatSpec.
   * 
   * @param formatSpec a format spec
   * @return a {@link StandardTabularReportFormat}
   * @throws ConfigurationException if formatSpec is blank or no {@link StandardTabularReportFormat}s are recognized in formatSpec
   */
  public static final StandardTabularReportFormat get(String formatSpec) {
    // Blank input is rejected before parsing, so null, empty and whitespace-only specs all produce
    // the "No format" error.
    if (StringUtils.isBlank(formatSpec))
      throw new ConfigurationException("No format specified '" + formatSpec + "'.");
    // Matching is delegated to ObjectsUtil.enumFromString with a null fallback, so a spec that
    // does not match returns null here.
    StandardTabularReportFormat format = ObjectsUtil.enumFromString(StandardTabularReportFormat.class, formatSpec, null);
    if (format == null)
      throw new ConfigurationException("Unrecognized format '" + formatSpec + "'.");
    return format;
  }
  
}
