/*
 * Provides a new-entry action for entries tied to a meeting. It shows only when the scoped entry
 * has a meeting id, and it pre-fills the form with that meeting, its profile, a chair name for
 * decisions and an on-save action. The meeting is either the scoped entry itself or is loaded in
 * volume 'd'.
 */
package com.bralatix.standardmeetings.view.action;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.standardmeetings.MeetingsUtil;
import com.bralatix.view.action.NewArticle;

public final class NewMeetingAssociatedEntry extends NewArticle
{

	public NewMeetingAssociatedEntry(Configuration config) {
		super(config);
	}
	@Override
	public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
	{
		return new Display(context);
	}

	// ------------------------------------------------------------------------
	// implementation
	// ------------------------------------------------------------------------
	private final class Display extends NewArticle.NewArticleDisplay
	{
		private Display(final com.bralatix.sdk.Context context)
		{
			super(context);
		}

		private final Entry getMeetingEntry()
		{
			Entry sourceEntry = getEntryFromScopeOrView();
			if (sourceEntry == null) {
				return null;
			}

			TractionId meetingId = MeetingsUtil.getMeetingId(sourceEntry);
			// When the meeting id is the source entry's own id, the source already is the meeting
			// and no journal read is needed.
			if (((Object) meetingId).equals(sourceEntry.getTractionId())) {
				// avoid unnecessary load...
				return sourceEntry;
			}

			try {
				// The source's request is copied before its volume is set to 'd'; any load failure
				// is logged and yields null, which skips all of the meeting defaults below.
				JournalRequest jrequest = sourceEntry.getJournalRequest().copy();
				jrequest.setVolume('d');
				return context.getJournal().getEntry(meetingId, jrequest);
			}
			catch (Exception e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load " + meetingId);
				return null;
			}
		}

		@Override
		public final int showToolMode()
		{
			if (MeetingsUtil.getMeetingId(getEntryFromScopeOrView()) == null) {
				return 0;
			}
			else {
				return super.showToolMode();
			}
		}

		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
		{
			super.modifyNormalGwtActionProperties(gwtActionProps);

			Entry meetingEntry = getMeetingEntry();
			if (meetingEntry == null) {
				return;
			}

			// broadly set...
			MeetingsUtil.setDefaultMeeting(meetingEntry.getTractionId(), gwtActionProps);

			// profile-specific...
			TractionId meetingProfileId = MeetingsUtil.getAssociatedMeetingProfileId(meetingEntry);
			if (meetingProfileId != null) {
				MeetingsUtil.setDefaultProfileIdFormField(meetingProfileId, gwtActionProps);
			}

			// entry-class-specific defaults...
			if ("sm_decision".equals(getEntryClass().getName())) {
				// Only for the sm_decision class: the meeting's sm_chair property, when present,
				// becomes the form default for property_sm_chair.
				String chairName = SimpleProperties.loadString(meetingEntry.getProperties(), "sm_chair", null);
				if (chairName != null) {
					getGwtActionPropertiesFormDefaults(gwtActionProps).putProperty("property_sm_chair", chairName);
				}
			}

			// The onsave property is set only when the utility returns an action for this entry
			// class.
			String onsaveAction = MeetingsUtil.getOnSaveAction(context, getEntryClass());
			if (onsaveAction != null) {
				gwtActionProps.putProperty("onsave", onsaveAction);
			}
		}
	}
}
