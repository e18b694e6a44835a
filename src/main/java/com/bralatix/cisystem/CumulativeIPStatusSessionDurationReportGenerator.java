/*
 * Reports how long IP sessions have run in total, as cumulative duration stats built from
 * "ip_session" events. The IP constant reports on one eligible entry and the ALL constant reports
 * across the whole journal. Both fetch a cache that is stored once per context, so repeated calls
 * within that context share it. The inner class overrides the two computeStats hooks it inherits,
 * and each hook builds its own journal request.
 */
package com.bralatix.cisystem;

import com.google.common.collect.ImmutableSet;
import com.bralatix.cisystem.sdk.token.CumulativeIPStatusSessionDurationReportEntryField;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestCumulativeDurationStats;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum CumulativeIPStatusSessionDurationReportGenerator implements ReportGenerator<CumulativeDurationReport,CumulativeDurationStats>
{
	IP(true), ALL(false);
	
	/* FIELDS: */
	private final boolean forIndividualIp;
	
	/* CONSTRUCTORS: */
	private CumulativeIPStatusSessionDurationReportGenerator(boolean forIndividualIp)
	{
		this.forIndividualIp = forIndividualIp;
	}

	/* METHODS: */
	public final String getName()
	{
		// For example, IP yields "cumulative_status_session_duration_ip".
		return "cumulative_status_session_duration_" + name().toLowerCase();
	}
	
	public final String getDisplayName()
	{
		// The message key for ALL is
		// "report_generator_cumulative_status_session_duration_all_display_name", looked up in
		// "@cisystem".
		return i18n.msg("@cisystem","report_generator_"+getName()+"_"+"display_name");
	}

	@Override
	public final CumulativeDurationStats getStats(Entry entry, CJournalRequest reportJrequest)
	{
		// The null check runs before the branch, so a null request throws even when the entry
		// would be ineligible.
		Objects.requireNonNull(reportJrequest,"journal request");
		CachedCumulativeIPStatusSessionDurationReports cachedReports;
		if(forIndividualIp)
		{
			if(isEligible(entry))
			{
				cachedReports = CachedCumulativeIPStatusSessionDurationReports.get(reportJrequest.getContext());
				return cachedReports.get(entry,reportJrequest);
			}
			// A null entry or one of another class gets zero stats and never reaches the cache.
			return new SimplestCumulativeDurationStats(0,0L);
		}
		else
		{
			cachedReports = CachedCumulativeIPStatusSessionDurationReports.get(reportJrequest.getContext());
			return cachedReports.get(reportJrequest);
		}
	}

	public final boolean requiresEntry()
	{
		// Only IP needs an entry; ALL ignores the entry it is given.
		return(forIndividualIp?true:false);
	}

	public final boolean isEligible(Entry entry)
	{
		if(entry==null) return(false);
		EntryClass ec = entry.getEntryClass();
		// A null class name becomes an empty string here, which keeps the switch from throwing.
		String ecName = StringUtils.defaultString(ec.getName());
		switch(ecName)
		{
			case "ip":
			case "ci_innovation":
				return(true);
			default:
				return(false);
		}
	}
	
	public final FormFactory getGeneratorFormFactory()
	{
		return ServerConfiguration.getInstance().getDataFactory().getFormFactory("ci_ip_sessions_cumulative_duration_report");
	}
	
	/* INNER CLASSES: */
	private static final class CachedCumulativeIPStatusSessionDurationReports extends CumulativeDurationReport.CachedCumulativeDurationReports
	{
		public static final CachedCumulativeIPStatusSessionDurationReports get(Context context)
		{
			// The key is fixed, so IP and ALL share a single cache per context, created on first
			// use.
			return context.getSharedData().getOrCreateAndPut(
				"__CachedCumulativeIPStatusSessionDurationReports",
				CachedCumulativeIPStatusSessionDurationReports.class,
				CachedCumulativeIPStatusSessionDurationReports::new
			);
		}
		
		/* METHODS: */
		private static final CJournalRequest getJournalRequestForEntry(
			CJournalRequest jrequest
		)
		{
			final JournalRequest localJreq = CumulativeIPStatusSessionDurationReportEntryField.getDefaultJournalRequestForEvents(jrequest);
			// For one entry, the requested index types are cleared and "ip_session" goes into the
			// search instead, combined with any existing search or set as the search.
			localJreq.setRequestedIndexEntryTypeNames(ImmutableSet.of());
			SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, ImmutableSet.of("ip_session"));
			return(localJreq);
		}
			
		private static final CJournalRequest getJournalRequest(
			CJournalRequest jrequest
		)
		{
			final JournalRequest localJreq = CumulativeIPStatusSessionDurationReportEntryField.getDefaultJournalRequestForEvents(jrequest);
			// For the whole journal, "ip_session" is the requested index entry type.
			localJreq.setRequestedIndexEntryTypeNames(ImmutableSet.of("ip_session"));
			return(localJreq);
		}
			
		@Override
		protected final CumulativeDurationStats computeStats(CJournalRequest jrequest)
		{
			return createStatsFromEventEntries(
				jrequest.getContext().getJournal().getEntries(
					getJournalRequest(jrequest)
				)
			);
		}

		@Override
		protected final CumulativeDurationStats computeStats(Entry entry, CJournalRequest jrequest)
		{
			// Per-entry stats come only from events the entry owns.
			return createStatsFromEventEntries(
				entry.getOwnedEvents(
					getJournalRequestForEntry(jrequest)
				).getAllEntries()
			);
		}
	}
}
