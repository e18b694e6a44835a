package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.CumulativeIPStatusSessionDurationReportGenerator;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.util.report.tag.CumulativeDurationReportSetupTag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

/**
 * Extends the base {@link CumulativeDurationReportSetupTag}. If there is a report scope entry, then
 * generated reports will include all IP Sessions for an IP level report; otherwise, all Contained IP
 * Sessions will be included.
 * 
 * @see com.bralatix.sdk.util.report.tag.CumulativeDurationReportSetupTag
 */
public class CumulativeContainedIPSessionDurationReportSetupTag extends CumulativeDurationReportSetupTag
{

	/**
	 * Base constructor.
	 * 
	 * @param config the generating tag configuration.
	 */
	public CumulativeContainedIPSessionDurationReportSetupTag(final Configuration config)
	{
		super(config);
	}

	/**
	 * Chooses the report generator by scope: IP when a report scope entry exists, ALL otherwise.
	 */
	@Override
	protected final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getGenerator(final Scope scope)
	{
		try
		{
			//If there is a report scope entry, return the generator for that specific entry;
			//if not return the generator for all CIPs.
			if (getReportScopeEntry(scope) != null)
				return CumulativeIPStatusSessionDurationReportGenerator.IP;
			
			return CumulativeIPStatusSessionDurationReportGenerator.ALL;
		}
		catch (final AuthenticationException x)
		{
			// Authentication failure lets the exception redirect the response, then ends the view;
			// a failed redirect is only logged.
			try
			{
				x.bail(scope.getContext());
			}
			catch (final IOException e)
			{
				Debug.logInfo(e, "Failed to redirect on failure to load entry");
			}
			throw new ViewCompleteException();
		}
		catch (final JournalException x)
		{
			// Journal failures are rethrown unchecked because this override declares no checked
			// exceptions.
			throw TractionRuntimeException.fromException(x);
		}
	}

}
