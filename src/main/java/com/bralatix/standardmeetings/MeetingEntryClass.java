package com.bralatix.standardmeetings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.EventEntryClass;

/**
 * The {@link EventEntryClass} that represents a meeting.
 * 
 *
 */
public final class MeetingEntryClass extends EventEntryClass {

  public MeetingEntryClass(Configuration config) {
    super(config);
  }
  // no implementation
}
