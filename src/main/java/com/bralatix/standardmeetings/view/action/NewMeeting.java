/*
 * Provides a new-meeting action that shows only when the scoped entry has a meeting profile. It
 * pre-fills the form from the profile's last meeting or, when there is none, from the profile's
 * first-meeting defaults.
 */
package com.bralatix.standardmeetings.view.action;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.standardmeetings.MeetingsUtil;
import com.bralatix.view.action.NewArticle;

public final class NewMeeting extends NewArticle
{

	public NewMeeting(Configuration config) {
		super(config);
	}
	@Override
	public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
	{
		return new Display(context);
	}

	protected class Display extends NewArticle.NewArticleDisplay
	{
		protected Display(final com.bralatix.sdk.Context context)
		{
			super(context);
		}

		private final Entry getLastMeetingEntry()
		{
			Entry meetingProfileEntry = getEntryFromScopeOrView();
			return MeetingsUtil.getLastMeeting(meetingProfileEntry);
		}

		@Override
		public final int showToolMode()
		{
			// A tool mode of 0 hides the action when the scoped entry yields no meeting profile
			// id.
			if (MeetingsUtil.getMeetingProfileId(getEntryFromScopeOrView()) == null) {
				return 0;
			}
			else {
				return super.showToolMode();
			}
		}

		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
		{
			// The superclass properties are set first, and the meeting defaults are then written
			// into the same properties object.
			super.modifyNormalGwtActionProperties(gwtActionProps);

			Entry lastMeetingEntry = getLastMeetingEntry();
			if (lastMeetingEntry != null) {
				MeetingsUtil.copyDefaultsForNextMeeting(lastMeetingEntry, gwtActionProps);
			}
			else {
				// Reached only when no last meeting is found; the profile id is checked again
				// because it may be null.
				TractionId meetingProfileId = MeetingsUtil.getMeetingProfileId(getEntryFromScopeOrView());
				if (meetingProfileId != null) {
					MeetingsUtil.setDefaultsForFirstMeeting(meetingProfileId, gwtActionProps);
				}
			}
		}
	}
}
