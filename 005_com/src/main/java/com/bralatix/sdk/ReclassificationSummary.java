package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;

import java.util.List;

/**
 * This is a summary of labels added/removed from a set of retrieved references.
 * 
 */

@SDL
public interface ReclassificationSummary
{
	// [instance]: *Traction Methods

	/**
	 * Returns a list of target IDs for which this summary represents.
	 */
	public List<? extends TractionId> getTargetIds();

	/**
	 * Returns an iterator over all entries included in this summary.
	 */
	public EntryIterator getTargetEntries(CJournalRequest pJrequest);

	/**
	 * Returns a list of labels that were added across all entries.
	 */
	public List<? extends LabelName> getAdded();

	/**
	 * Returns a list of labels that were removed across all entries.
	 */
	public List<? extends LabelName> getRemoved();

	/**
	 * Not exposed to SDL; SDL reads getChangedFrom and getChangedTo instead.
	 */
	@SDL(ignore = true)
	public boolean hasChanged();

	public List<? extends LabelName> getChangedFrom();

	public List<? extends LabelName> getChangedTo();
}
