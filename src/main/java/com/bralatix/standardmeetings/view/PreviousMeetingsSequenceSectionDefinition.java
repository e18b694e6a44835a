/*
 * Supplies this section's entries as the meetings that precede the configured meeting entry; the
 * sticky request is ignored, and the meeting is loaded from the local request's context before the
 * utility builds the set.
 */
package com.bralatix.standardmeetings.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * Concrete implementation that provides the <em>previous</em> meetings
 * preceding the meeting record entry.
 */
public final class PreviousMeetingsSequenceSectionDefinition extends MeetingsSequenceSectionDefinition
{
	public PreviousMeetingsSequenceSectionDefinition(int number)
	{
		super(number);
	}

	@Override
	protected final EntrySet createCustomEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq)
	{
		return MeetingsUtil.getPreviousMeetingsSet(getMeetingEntry(localJreq.getContext()), localJreq);
	}
}
