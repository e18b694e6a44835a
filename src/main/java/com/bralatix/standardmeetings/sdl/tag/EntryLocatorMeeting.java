package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * Locator for the meeting the current entry is associated with.
 */
public final class EntryLocatorMeeting extends AbstractStandardMeetingsEntryLocator {

  public EntryLocatorMeeting(Configuration config) {
    super(config);
  }

  @Override
  protected final TractionId getAssociatedEntryToDisplayInLocator( final Scope scope ) {
    TractionId meetingId = MeetingsUtil.getAssociatedMeetingId( scope.getCurrentEntry() );
    if ( null == meetingId ) {
      return null;
    }
    
    /*
     * but if this is just plain matching to the main entry, then we have nothing to display
     */
    if ( mainEntryMatches( scope, meetingId ) ) {
      return null;
    }

    return meetingId;
  }
}
