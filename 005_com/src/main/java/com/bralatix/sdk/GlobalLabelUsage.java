package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;

/**
 * Defines a global label usage, that is, how a label applies across a full context rather
 * than within a project.
 */
public interface GlobalLabelUsage {

	/**
	 * Gets the normalized name of the label which applied.
	 * @return The name of the label.
	 */
	public String getNormalizedLabelName();

	/**
	 * Gets the label names which match this global usage.
	 * @return An iterator yielding the label names represented by this usage, zero or more.
	 * @see #getNormalizedLabelName()
	 */
	public LabelNameIterator getLabelNames();

	/**
	 * Gets an iterator over entries which are tagged with this label.
	 * @return An iterator over entries tagged with this label.
	 * @see #getEntryCount()
	 */
	public EntryIterator getEntries();

	/**
	 * Gets the number of entries tagged with this label.
	 * @return The number of entries tagged with this label.
	 * @see #getEntries()
	 */
	public int getEntryCount();

	/**
	 * Gets the number of entries which are tagged with this label which also apply to the
	 * project, entry set, or other type the usage is relative to.
	 * @return The number of entries tagged with this label.
	 */
	public int getRelativeEntryCount();
}
