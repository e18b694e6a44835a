package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Set;

/**
 * Read-Only interface for an {@link IdCollection}. 
 * 
 */
@SDL(tag="collection")
public interface CIdCollection {
	
	/**
	 * Returns a fully modifiable version of this {@link IdCollection}.
	 */
	@SDL(ignore=true)
	public IdCollection getModifiableVersion();
	
	/**
	 * Returns an independent copy of this {@link IdCollection}.
	 */
	@SDL(ignore=true)
	public IdCollection getCopy();
	
	/**
	 * Returns the title of this collection.
	 */
	public String getTitle();
	
	/**
	 * Returns the ids that make up this collection.
	 */
	public Set<? extends TractionId> getTractionIds();
	
	public default boolean isEmpty() {
		// Empty means there are no ids, whatever the title is.
		return getTractionIds().isEmpty();
	}
	
	/**
	 *  Returns an iterator of all entries within this collection.
	 */
	public default EntryIterator getEntries(final CJournalRequest jrequest) {
		// Ids are copied into an array each time this is called; an empty collection gives an
		// empty array and no entries.
		return jrequest.getContext().getJournal().getEntries(getTractionIds().toArray(TractionId[]::new), jrequest);
	}
	
	public default String getUrl(final TractionUrlGenerator urlgen){
		// The title is URL-encoded because it may hold characters such as & or = that would break
		// the query string.
		return urlgen.view("collection")+"&"+"collection"+"="+UrlUtil.getUrlEncoding(getTitle());
	}
	
	public default String getEntriesUrl(final TractionUrlGenerator urlgen){
		// The ids are copied into an immutable set, so later changes to this collection do not
		// change the built URL.
		return urlgen.entries(ImmutableSet.copyOf(this.getTractionIds()));
	}
}
