/*
 * Supplies this section's entries as the meetings that follow the configured meeting entry; the
 * sticky request is ignored, and the meeting is loaded from the local request's context before the
 * utility builds the set.
 */
package com.bralatix.standardmeetings.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * Concrete implementation that provides the <em>next</em> meetings
 * following the meeting record entry.
 */
public final class NextMeetingsSequenceSectionDefinition extends MeetingsSequenceSectionDefinition
{
	public NextMeetingsSequenceSectionDefinition(int number)
	{
		super(number);
	}

	@Override
	protected final EntrySet createCustomEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq)
	{
		return MeetingsUtil.getNextMeetingsSet(getMeetingEntry(localJreq.getContext()), localJreq);
	}
}
