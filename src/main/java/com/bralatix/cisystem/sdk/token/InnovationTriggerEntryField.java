/*
 * Builds the set of entries associated with an entry: the entry named by
 * IOIPUtil.getImplementedEntryId, if there is one, plus the entries matched through the
 * "ci_innovation_trigger" reference bucket. Both parts share one clean journal request. A failed
 * IO load or a missing bucket is logged rather than thrown, so callers such as
 * InnovationTriggerTypeEntryField can receive a partial set.
 */
package com.bralatix.cisystem.sdk.token;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.token.AssociatedEntryField;
import com.bralatix.sdk.util.log.Debug;

public final class InnovationTriggerEntryField extends AssociatedEntryField
{

	public InnovationTriggerEntryField(Configuration config)
	{
		super(config);
	}

	@Override
	public final EntrySet getAssociatedEntries(final Entry entry)
	{
		// A clean request, not the entry's own, is used both to load the IO and to iterate the
		// bucket's matches.
		CJournalRequest jrequest = entry.getContext().createCleanJournalRequest();
		SimpleEntrySet.Builder builder = SimpleEntrySet.builder(jrequest);
		
		//add the IO
		TractionId ioId = IOIPUtil.getImplementedEntryId(entry);
		if (ioId != null)
		{
			try
			{
				builder.add(ioId);
			}
			catch (AuthenticationException | JournalException | RuntimeException e)
			{
				Debug.logWarning(Debug.sdk, e, "Failed to load IO " + ioId);
			}
		}
		
		
		//add any selected Innovation Triggers
		final ServerConfiguration config = ServerConfiguration.getInstance();
		final ReferenceBucket refBucket = config.getDataFactory().getReferenceBucket("ci_innovation_trigger");
		if (refBucket == null)
		{
			Debug.logWarning(Debug.sdk, new NullPointerException("ci_innovation_trigger"), "Missing LabelNameBucket?");
		}
		else
		{
			builder.add(refBucket.getMatchingReferences(entry).toEntryIterator(jrequest));
		}
		
		return builder.build();
	}

	
}
