/*
 * Decides whether an IP entry requires signatures. An explicit ci_ip_require_signatures property
 * on the entry decides the answer outright. Otherwise the answer is true if the entry, or any
 * entry tagged to it with "im", has at least one "approve" signature requirement. A missing entry,
 * or one IOIPUtil does not treat as an IP, gives false.
 */
package com.bralatix.cisystem.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class IPRequireSignatures extends BooleanTag
{

	public IPRequireSignatures(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		final Entry entry = scope.getCurrentEntry();
		if (entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}
		
		if (!IOIPUtil.isIP(entry))
			return false; //only applies to an IP
		
		final GetProperty entryProperties = entry.getProperties();
		// The property's presence, even with a false value, skips the requirement searches
		// entirely.
		if (entryProperties.hasProperty("ci_ip_require_signatures"))
		{
			if (entryProperties.getBooleanProperty("ci_ip_require_signatures", false))
				return true;
			return false;
		}
		
		final Context context = scope.getContext();
		JournalRequest jreq = context.createCleanJournalRequest();
		// One result is enough to answer the question, so each search is capped at one.
		jreq.setMaxResults(1);
		if (SignatureRequirementUtil.getRequirements(entry, ImmutableSet.of("approve"), jreq).hasNext())
			return true;
		
		final EntryIterator ims = SdkServiceUtil.getEntryTaggedEntries(entry, context.createCleanJournalRequest(), ImmutableSet.of("im"));
		while (ims.hasNext())
		{
			// Each im entry gets a fresh capped request, and the loop stops at the first entry
			// that has a requirement.
			jreq = context.createCleanJournalRequest();
			jreq.setMaxResults(1);
			if (SignatureRequirementUtil.getRequirements(ims.next(), ImmutableSet.of("approve"), jreq).hasNext())
				return true;
		}
		
		return false;
	}	
}
