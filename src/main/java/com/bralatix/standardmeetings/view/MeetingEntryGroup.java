package com.bralatix.standardmeetings.view;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.AbstractEntryGrouper;
import com.bralatix.sdk.view.EntryGroup;
import com.bralatix.sdk.view.EntryGrouper;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.GroupedEntry;
import com.bralatix.sdk.view.SimpleEntryGroup;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * An {@link EntryGroup} implementation where each group represents a (single) meeting.
 */
public final class MeetingEntryGroup implements EntryGroup
{
	// ------------------------------------------------------------------------
	// static nested classes...
	// ------------------------------------------------------------------------
	/**
	 * A grouper that groups based on the meeting entry. The scope/view is updated
	 * to only show the date separator entries on the first entry within each group;
	 * keeps the display cleaner.
	 */
	private static final class MeetingStartDateAndDueDateGrouper extends AbstractEntryGrouper
	{
		/**
		 * Entries without a meeting id, or whose meeting was not saved earlier in this context via
		 * saveMeeting, all fall into one shared "?" group instead of failing.
		 */
		@Override
		public final EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter)
		{
			// first try to see if the meeting id has been explicitly set...
			TractionId meetingId = MeetingsUtil.getAssociatedMeetingId(entry);
			if (meetingId == null) {
				return unboundEntryGroup();
			}

			// if we're not (very recently) showing this meeting entry, just ignore; we'll
			// still show the date/separator above the item, but further complexity will
			// be ignored...
			Entry meeting = getSavedMeeting(entry.getContext(), meetingId);
			if (meeting == null) {
				return unboundEntryGroup();
			}

			return forMeetingEntry(meeting);
		}

		private final EntryGroup unboundEntryGroup()
		{
			// Every unbound entry gets an equal name "?", so consecutive unbound entries group
			// together.
			return new SimpleEntryGroup("?", "");
		}

		@Override
		public final void modifyScopeForCurrentIteration(Scope scope, GroupedEntry groupedEntry)
		{
			// Only the first entry in each group shows the date separator; later entries in the
			// same group have it turned off.
			SimpleProperties.saveBoolean(scope, "entry.date.separator", groupedEntry.isFirstInGroup());
		}

		@Override
		public final void onInit(GroupedEntryIterator iter)
		{
			// no implementation needed
		}
	}

	/**
	 * Convenience method for save the given meeting entry for later retrieval.
	 */
	public static void saveMeeting(Entry meeting)
	{
		// getOrCreateAndPut keeps the first entry stored under a key, so saving the same meeting
		// twice leaves the earlier instance in place.
		meeting.getContext().getSharedData().getOrCreateAndPut(getMeetingKey(meeting.getTractionId()), Entry.class, Suppliers.ofInstance(meeting));
	}

	public static Entry getSavedMeeting(Context context, TractionId meetingId)
	{
		return context.getSharedData().get(getMeetingKey(meetingId), Entry.class);
	}

	/**
	 * The key depends only on the meeting id's name, so two ids with the same name share one slot.
	 */
	private static final String getMeetingKey(TractionId meetingId)
	{
		return "__meeting_" + meetingId.getName();
	}

	// ------------------------------------------------------------------------
	// implementation...
	// ------------------------------------------------------------------------
	private final Entry meeting;

	/**
	 * Only "sm_meeting" entries may form a group; any other class throws IllegalArgumentException
	 * naming the class.
	 */
	public static final MeetingEntryGroup forMeetingEntry(Entry meeting)
	{
		String entryClassName = meeting.getEntryClass().getName();
		if ("sm_meeting".equals(entryClassName)) {
			return new MeetingEntryGroup(meeting);
		}
		else {
			throw new IllegalArgumentException("EntryClass = " + entryClassName);
		}
	}

	public MeetingEntryGroup(Entry meeting)
	{
		this.meeting = meeting;
	}

	@Override
	public final String getName()
	{
		return meeting.getTractionId().getName();
	}

	@Override
	public final String getHeading()
	{
		return meeting.getTitleText();
	}

	@Override
	public final String getDescription()
	{
		return meeting.getSnippetHtml();
	}

	@Override
	public final String getUrl(TractionUrlGenerator urlgen)
	{
		return urlgen.singleEntry(meeting.getTractionId());
	}

	// ------------------------------------------------------------------------
	// preloaded GrouperProvider instance for use from a view container
	// ------------------------------------------------------------------------
	public static final EntryGrouperProvider GROUPER_PROVIDER = new EntryGrouperProvider() {
		@Override
		public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries)
		{
			// A new grouper is created for every request, so no grouping state is shared between
			// requests.
			return new MeetingStartDateAndDueDateGrouper();
		}
	};
}
