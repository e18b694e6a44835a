/*
 * Entry iterator over an Iterable that carries a fixed sort order; the static factories turn a
 * possibly null single entry into an empty or one-element iterator.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

import java.util.Collections;

/**
 * A basic implementation of {@link EntryIterator} that
 * iterates over a collection of entries.
 */
public class CollectionEntryIterator
extends TractionCollectionIterator<Entry>
implements EntryIterator {

	private final int sortOrder;
	
	public static final EntryIterator getSingletonOrEmptyInstance(Entry entry) {
		return getSingletonOrEmptyInstance(entry,null);
	}
	
	public static final EntryIterator getSingletonOrEmptyInstance(Entry entry, CJournalRequest jrequest) {
		
		if (entry == null) {
			// A null entry yields an empty iterator, not a singleton holding null.
			return EntryIterator.EmptyEntryIterator.withSortOrder(getSortOrder(null,jrequest));
		}
		else {
			return new CollectionEntryIterator(Collections.singletonList(entry),getSortOrder(entry,jrequest));
		}
		
	}
	
	/**
	 * Sort order comes from the entry's own journal request when there is an entry, otherwise from
	 * jrequest, otherwise 0; a null entry with a null request therefore gives 0.
	 */
	private static final int getSortOrder(Entry entry, CJournalRequest jrequest) {
		if (entry == null) {
			if (jrequest == null) {
				return 0;
			}
			else {
				return jrequest.getSortOrder();
			}
		}
		else {
			return entry.getJournalRequest().getSortOrder();
		}
	}
	
	public CollectionEntryIterator(Iterable<? extends Entry> entries, int sortOrder) {
		super(entries);
		this.sortOrder = sortOrder;
	}
	
	@Override
	public final Entry nextEntry() {
		return next();
	}
	
	@Override
	public int getSortOrder() {
		return sortOrder;
	}

	@Override
	public final EntryIterator copy() {
		// The copy keeps both the iterable and the sort order.
		return new CollectionEntryIterator(iterable,sortOrder);
	}

}
