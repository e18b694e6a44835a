package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;

import java.util.SequencedSet;
import java.util.SortedSet;

/** 
 * A log entry which puts a reference into a collection. When found it is parsed
 * for the label names it adds and/or removes. It contains no information about
 * the label name position other than the order, which is not bound to way it is
 * displayed in the collection.
 */
@SDL
public interface ReclassificationSummary {
	/** The IDs of the references being reclassified. */
	SequencedSet<? extends TractionId> getTargetIds();
	
	EntryIterator getTargetEntries(CJournalRequest jrequest);	

	/**
	 * Sorted sets, unlike the ordered lists of Reclassification, so the order in which labels were
	 * written is lost.
	 */
	SortedSet<? extends LabelName> getAdded();
	
	SortedSet<? extends LabelName> getRemoved();
	
	/**
	 * Ignored by SDL, so templates cannot read it directly.
	 */
	@SDL(ignore=true)
	boolean hasChanged();

	SortedSet<? extends LabelName> getChangedFrom();
	
	SortedSet<? extends LabelName> getChangedTo();
}
