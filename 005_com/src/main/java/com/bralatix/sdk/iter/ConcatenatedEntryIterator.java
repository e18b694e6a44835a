/*
 * Builds entry iterators that run through several entry iterators in turn. The factories drop null
 * inputs, can flatten nested concatenations and skip exhausted iterators, then choose an empty,
 * single or concatenated result by count. ConcatenatedTractionIterator supplies the concatenation,
 * and this class adds a fixed sort order and a copy that copies each wrapped iterator.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link EntryIterator} that concatenates iteration over
 * multiple other entry iterators.
 */
public final class ConcatenatedEntryIterator
extends ConcatenatedTractionIterator<Entry>
implements EntryIterator {

	
	/**
	 * Only null inputs are removed here; empty or nested iterators are kept as given.
	 */
	public static final EntryIterator getEntryIterator(Iterable<? extends TractionIterator<Entry>> iters) {
		ImmutableList.Builder<TractionIterator<Entry>> keep = ImmutableList.builder();
		for (TractionIterator<Entry> iter : iters) {
			if (iter == null) continue;
			keep.add(iter);
		}
		return getEntryIteratorFromSimplifiedList(keep.build());
	}
	
	public static final EntryIterator getEntryIterator(TractionIterator<Entry>... iters) {
		return getEntryIterator(Arrays.asList(iters));
	}
	
	public static final EntryIterator getSimplifiedEntryIterator(Iterable<? extends TractionIterator<Entry>> iters) {
		ImmutableList.Builder<TractionIterator<Entry>> keep = ImmutableList.builder();
		for (TractionIterator<Entry> iter : iters) {
			addSimplifiedEntryIterators(iter,keep);
		}
		return getEntryIteratorFromSimplifiedList(keep.build());
	}
	
	public static final EntryIterator getSimplifiedEntryIterator(TractionIterator<Entry>... iters) {
		return getSimplifiedEntryIterator(Arrays.asList(iters));
	}

	/**
	 * With no iterators, the shared empty iterator is returned; one iterator is adapted by
	 * GenericEntryIterator; two or more are concatenated with sort order 0.
	 */
	public static final EntryIterator getEntryIteratorFromSimplifiedList(List<TractionIterator<Entry>> iters) {
		switch (iters.size()) {
		case 0: {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		case 1: {
			return GenericEntryIterator.forTractionEntryIterator(iters.get(0));
		}
		default: {
			return new ConcatenatedEntryIterator(iters);
		}
		}
	}
	
	private static final void addSimplifiedEntryIterators(TractionIterator<Entry> iter, ImmutableList.Builder<TractionIterator<Entry>> keep) {
		if (iter == null) {
			return;
		}
		// Exhausted iterators are dropped only while sdk debugging is off; with it on, empty
		// iterators stay in the list.
		if (!Debug.sdk.enabled() && (!iter.hasNext())) {
			return;
		}
		// Nested concatenations are flattened recursively, so [a, concat(b, concat(c))] becomes
		// [a, b, c].
		if (iter instanceof ConcatenatedEntryIterator) {
			for (TractionIterator<Entry> subIter : ((ConcatenatedEntryIterator) iter).getWrapped()) {
				addSimplifiedEntryIterators(subIter, keep);
			}
			return;
		}
		keep.add(iter);
	}
	
	private final int useSortOrder;
	
	/**
	 * A concatenated iterator with a {@link #getSortOrder()} of 0.
	 * 
	 * @param wrapped The wrapped iterators to concatenate.
	 */
	public ConcatenatedEntryIterator(Iterable<? extends TractionIterator<Entry>> wrapped) {
		this(wrapped,0);
	}
	
	/**
	 * 
	 * @param wrapped The wrapped iterators to concatenate.
	 * @param useSortOrder The value to return from {@link #getSortOrder()}.
	 */
	public ConcatenatedEntryIterator(Iterable<? extends TractionIterator<Entry>> wrapped, int useSortOrder) {
		super(wrapped);
		this.useSortOrder = useSortOrder;
	}

	@Override
	public final Entry nextEntry() {
		return next();
	}

	@Override
	public final int getSortOrder() {
		return useSortOrder;
	}

	@Override
	public final EntryIterator copy() {
		// The copy reads its wrapped iterators through a method reference, so every pass over
		// them, including a reset, makes fresh copies of the originals.
		return new ConcatenatedEntryIterator(this::copiedIterator,useSortOrder);
	}

	private final Iterator<TractionIterator<Entry>> copiedIterator() {
		return new CopiedIterator<Entry>(wrapped.iterator());
	}
	
}
