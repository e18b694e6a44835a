package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.SimpleEntrySet;

/**
  AssociatedEntryField specialization to retrieve the comment root for a given entry.
 */
public final class ThreadRootEntryField
extends AssociatedEntryField
{
	//----- CONSTRUCTORS -----/
	/**
	 Constructs a new associated entry field for comment roots.
	 */
	public ThreadRootEntryField(Configuration config) {
		super(config);
	}
	
	//----- METHODS -----/
	@Override
	protected final EntrySet getAssociatedEntries(Entry entry) {
		// The entry's comment root may be null, meaning it has none. The result is then an empty
		// set rather than null.
		Item item = entry.getCommentRoot();
		if (item == null) {
			// The empty set carries the current entry's journal request.
			return SimpleEntrySet.createEmptyInstance(entry.getJournalRequest());
		}
		else {
			Entry commentRoot = item.getEntry();
			// The single-element set uses the root entry's journal request, not the request of the
			// entry passed in.
			return SimpleEntrySet.createInstance(commentRoot.getJournalRequest(), ImmutableSet.of(commentRoot));
		}		
	}
}
