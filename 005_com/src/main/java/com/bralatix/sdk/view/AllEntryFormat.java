package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

/**
 * EntryFormat that lists all loaded entries (subject to display constraints, eg, volume, type, etc).
 */
public class AllEntryFormat extends StackedEntryFormat
{
	/**
	 * Include an entry when displaying the results of a journal request. If the entries have been requested by type,
	 * {@link #isUnrequestedSpecialType(CJournalRequest, Entry)} is used to determine whether the given entry is
	 * excluded or not. If entries have not been explicitly requested by type, entries are excluded according to
	 * {@link #isDiscardedTypeUnlessExplicitlyRequested(CJournalRequest, Entry)}.
	 *
	 * @param jrequest a {@link CJournalRequest} instance
	 * @param entry an {@link Entry} instance
	 * @return {@code true} if the entry is included, otherwise {@code false}
	 */
	@Override
	public boolean includeEntry(CJournalRequest jrequest, Entry entry)
	{
		// The two exclusion rules are exclusive: a request with a type filter never falls through
		// to the discard-unless-requested rule, and vice versa.
		if (jrequest.hasEntryTypeFilter())
		{
			return !isUnrequestedSpecialType(jrequest, entry);
		}
		else
		{
			// With no type filter, types that are normally hidden stay hidden, so the default
			// listing shows only ordinary entries.
			return !isDiscardedTypeUnlessExplicitlyRequested(jrequest, entry);
		}
	}

}
