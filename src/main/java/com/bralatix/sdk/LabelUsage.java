package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;

/**
 * Use statistics for a label, as returned by the server.
 *
 */
public interface LabelUsage
{
	/**
	 * Get the label described by this usage info.
	 *
	 * @return the label that these labeled entry counts care about.
	 */
	public abstract LabelName getLabelName();

	/**
	 * Get the ABSOLUTE number of entries that have this label.
	 * @return the count of entries having this label.
	 */
	public abstract int getEntryCount();

	/**
	 * Get an iterator over all entries having this label.
	 *
	 * @return an iterator over all entries using this label.
	 */
	public abstract EntryIterator getEntries();

	/**
	 * Get the PERCENT (from {@code [0,100]}) of entries that have this label.
	 */
	public abstract int getRelativeEntryCount();

}
