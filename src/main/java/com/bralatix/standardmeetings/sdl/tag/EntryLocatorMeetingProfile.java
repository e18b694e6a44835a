package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * Locator for the meeting profile of the current entry, hidden when the page already shows that
 * profile or a meeting of it.
 */
public final class EntryLocatorMeetingProfile extends AbstractStandardMeetingsEntryLocator {

  public EntryLocatorMeetingProfile(Configuration config) {
    super(config);
  }

  @Override
  protected final TractionId getAssociatedEntryToDisplayInLocator( final Scope scope ) {

    Entry entry = scope.getCurrentEntry();

    TractionId id = MeetingsUtil.getAssociatedMeetingProfileId( entry );
    if ( null == id ) {
      return null;
    }

    /*
     * but if this is just plain matching to the main entry id, then we have nothing to display
     */
    if ( mainEntryMatches( scope, id ) ) {
      return null;
    }

    /*
     * now we ask to see if the main entry is a meeting, with a meeting profile that matches
     */

    Entry mainEntry = getMainEntry( scope );
    if ( null != mainEntry ) {
      // only hide it if it is NOT the main entry, and it IS a meeting that matches the profile
      TractionId mainEntryId = mainEntry.getTractionId();
      // The current entry id is compared with the original id of the main entry; the hiding below
      // applies only to entries other than the main one.
      if ( !entry.getTractionId().equals( mainEntryId.getOriginal() ) ) {
        if ( "sm_meeting".equals( mainEntry.getEntryClass().getName() ) ) {
          TractionId mainEntryProfileId = MeetingsUtil.getAssociatedMeetingProfileId( mainEntry );
          // Hidden when the main entry is an "sm_meeting" with the same profile, since that
          // profile is already in view.
          if ( id.equals( mainEntryProfileId ) ) {
            return null;
          }
        }
      }
    }

    return id;
  }
}
