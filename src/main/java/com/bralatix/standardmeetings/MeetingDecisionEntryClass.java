package com.bralatix.standardmeetings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.EntryClass;

/**
 * The {@link EntryClass} that represents a meeting decision.
 *
 */
public final class MeetingDecisionEntryClass extends EntryClass {

  public MeetingDecisionEntryClass(Configuration config) {
    super(config);
  }
  // no implementation
}
