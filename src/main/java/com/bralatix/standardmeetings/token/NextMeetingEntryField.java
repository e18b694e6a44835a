/*
 * Entry field that maps a meeting to its next meeting through MeetingsUtil.getNextMeeting. It
 * gives a one-entry set, or an empty set when there is no next meeting, and it accepts any
 * configuration.
 */
package com.bralatix.standardmeetings.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;
import com.bralatix.standardmeetings.MeetingsUtil;

import java.io.PrintWriter;

public class
NextMeetingEntryField extends AssociatedEntryField {

  public NextMeetingEntryField(Configuration config) {
    super(config);
  }

  public final
  boolean
  validateConfiguration(
    final Configuration config,
    final PrintWriter   errorStream) {
    // No properties are read, so validation never reports an error.
    return false;
  }

  protected final
  EntrySet
  getAssociatedEntries(
    final Entry meetingEntry) {
    final Entry nextMeeting = MeetingsUtil.getNextMeeting(meetingEntry);

    // The empty set is tied to the meeting's journal request, while the one-entry set uses the
    // next meeting's own request.
    return nextMeeting == null                               ?
             SimpleEntrySet.createEmptyInstance(meetingEntry.getJournalRequest()) :
             SimpleEntrySet.createInstance(nextMeeting.getJournalRequest(),
                                       ImmutableSet.of(nextMeeting));
  }
}
