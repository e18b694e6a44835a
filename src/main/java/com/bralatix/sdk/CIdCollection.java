/*
 * A read-only, titled collection of traction ids in a fixed order. Its default methods derive
 * emptiness, the matching journal entries and the view URLs from getTractionIds and getTitle.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.UrlUtil;

import java.util.SequencedSet;

@SDL( tag = "collection" )
public interface CIdCollection
{
	@SDL( ignore = true )
	IdCollection getModifiableVersion();

	@SDL( ignore = true )
	IdCollection getCopy();

	String getTitle();

	SequencedSet<? extends TractionId> getTractionIds();

	default boolean isEmpty()
	{
		return this.getTractionIds().isEmpty();
	}

	/**
	 * @return  Entries in this collection for the ids returned by {@link #getTractionIds()}.
	 *
	 * @see  IdCollection
	 */
	default EntryIterator getEntries( CJournalRequest jrequest )
	{
		return jrequest.getContext().getJournal().getEntries( this.getTractionIds(), jrequest );
	}

	default String getUrl( TractionUrlGenerator urlgen )
	{
		// The title is URL-encoded before it is appended, so characters such as & in it cannot
		// break the query string.
		return urlgen.view("collection") + "&collection=" + UrlUtil.getUrlEncoding( this.getTitle() );
	}

	default String getEntriesUrl( TractionUrlGenerator urlgen )
	{
		// ImmutableSet.copyOf keeps the ids' iteration order.
		return urlgen.entries( ImmutableSet.copyOf(this.getTractionIds()) );
	}
}
