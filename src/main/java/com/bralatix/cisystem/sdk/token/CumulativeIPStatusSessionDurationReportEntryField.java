/*
 * Builds a cumulative-duration report entry field whose report generator comes from the required
 * "generator" configuration property and is handed to the base class through getReportGenerator.
 * The constructor throws a ConfigurationException for the ALL value, so a constructed instance
 * never holds ALL.
 */
package com.bralatix.cisystem.sdk.token;

import com.bralatix.cisystem.CumulativeIPStatusSessionDurationReportGenerator;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;

public class CumulativeIPStatusSessionDurationReportEntryField extends CumulativeDurationReportEntryField
{
	private final CumulativeIPStatusSessionDurationReportGenerator generator;

	public CumulativeIPStatusSessionDurationReportEntryField(final Configuration config)
	{
		super(config);
		
		// The enum value must be read before the ALL check below, since that check compares
		// against it.
		this.generator = getRequiredEnumPropertyValue(config, "generator", CumulativeIPStatusSessionDurationReportGenerator.class);
		//Make sure it's one of meeting, profile, or profile_meetings.
		if (this.generator == CumulativeIPStatusSessionDurationReportGenerator.ALL)
			throw new ConfigurationException("The generator property cannot be 'all'. (Must be one of 'meeting', 'profile', or 'profile_meetings'.");
	}
	
	@Override
	protected final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getReportGenerator()
	{
		// The validated enum constant itself acts as the ReportGenerator, so no separate generator
		// object is built.
		return this.generator;
	}

}
