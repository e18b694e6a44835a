package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the LabelNameBuckets of the current Entry's
 * EntryClass.
 *
 * @see EntryLabelNameBucketLabels
 */
public final class EntryLabelNameBuckets extends EntryClassLabelNameBuckets
{
	/**
	 * Resolves the EntryClass from the current Entry. With no current Entry it logs a warning and
	 * returns null.
	 */
	@Override
	protected final EntryClass getEntryClass(final Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getEntryClass();
	}
}
