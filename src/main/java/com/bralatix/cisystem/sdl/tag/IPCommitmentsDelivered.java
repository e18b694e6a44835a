/*
 * Narrows the entry list of the SimpleCustomEntryTaggedEntries base when the sinceLastSession
 * attribute is true. modifyLocalJournalRequest first applies the base class's changes. It then
 * finds the date of the most recent "ip_session" entry tagged to the current entry, using a
 * one-result search that excludes comments, and adds a completed-after-that-date custom filter.
 * With no earlier session no filter is added, so the list stays unnarrowed.
 */
package com.bralatix.cisystem.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryTaggedEntries;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SearchApplyResult;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.function.Predicate;

public final class IPCommitmentsDelivered extends SimpleCustomEntryTaggedEntries
{
	private static final String ATTR_SINCE_LAST_SESSION = "sinceLastSession";
	
	public IPCommitmentsDelivered(final Configuration config)
	{
		super(config);
	}

	/**
	 * Accepts only entries whose completion date is strictly after the given date. An uncompleted
	 * entry (null date), or one completed at exactly that instant, is rejected.
	 */
	private static final class CompletedSinceDateFilter implements Predicate<Entry>
	{
		private final Date date;
		
		private CompletedSinceDateFilter(final Date date)
		{
			this.date = date;
		}
		
		@Override
		public final boolean test(final Entry entry)
		{
			final Date completed = entry.getDateCompleted();
			if (completed == null)
				return false;
			if (completed.after(this.date))
				return true;
			return false;
		}
		
	}
	
	
	private static final Date getLastSessionDate(final Context context, final Entry ipEntry)
	{
		//create request
		final JournalRequest jreq = context.createCleanJournalRequest();
		jreq.setMaxResults(1); //we only want the most recent one
		jreq.setSortOrder(2);
		
		//make sure it excludes comment entries
		final SearchApplyResult result = SdkServiceUtil.addConjunctionOrSetSearch(jreq, "not t(comment)");
		// A failed search is only logged; the lookup then runs without the comment exclusion.
		if (result.hadError())
			Debug.logWarning(Debug.sdk, new ConfigurationException(), "Failed to apply 'not t(comment)' search");
		
		//fetch the EntryIterator that represents the most recent session
		final EntryIterator entries = SdkServiceUtil.getEntryTaggedEntries(ipEntry, jreq, ImmutableSet.of("ip_session"));
		
		//default to and return null if there's no previous session
		if (entries.hasNext())
			return entries.next().getDate();
		return null;
	}
	
	@Override
	protected final void modifyLocalJournalRequest(final JournalRequest localjreq, final Scope parentScope)
	{
		super.modifyLocalJournalRequest(localjreq, parentScope);
		
		if (sinceLastSession(parentScope))
		{
			final Date lastSessionDate = getLastSessionDate(localjreq.getContext(), parentScope.getCurrentEntry());
			if (lastSessionDate != null)
			{
				//only add if there is a Date for the last session
				localjreq.addConjunctionOrSetCustomFilter(new CompletedSinceDateFilter(lastSessionDate));
			}
		}
		
	}
	
	private final boolean sinceLastSession(final Scope parentScope)
	{
		// The attribute is read against the parent scope, and the value counts as false when its
		// text does not convert to a boolean.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SINCE_LAST_SESSION, parentScope), false))
			return true;
		return false;
	}
}
