/*
 * Entry field that maps a meeting to its previous meeting through MeetingsUtil.getPreviousMeeting.
 * It gives a one-entry set, or an empty set when there is no previous meeting, and it accepts any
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
PreviousMeetingEntryField extends AssociatedEntryField {

  public PreviousMeetingEntryField(Configuration config) {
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
    final Entry previousMeeting = MeetingsUtil.getPreviousMeeting(meetingEntry);

    // The empty set is tied to the meeting's journal request, while the one-entry set uses the
    // previous meeting's own request.
    return previousMeeting == null                               ?
             SimpleEntrySet.createEmptyInstance(meetingEntry.getJournalRequest()) :
             SimpleEntrySet.createInstance(previousMeeting.getJournalRequest(),
                                       ImmutableSet.of(previousMeeting));
  }
}
