package com.bralatix.standardmeetings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.EntryClass;

/**
 * The {@link EntryClass} that represents a meeting profile.
 *
 */
public final class MeetingProfileEntryClass extends EntryClass {

  public MeetingProfileEntryClass(Configuration config) {
    super(config);
  }
  // no implementation
}
