package com.bralatix.standardmeetings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TaskEntryClass;

/**
 * The {@link TaskEntryClass} that represents a meeting task.
 * 
 *
 */
public final class MeetingTaskEntryClass extends TaskEntryClass {

  public MeetingTaskEntryClass(Configuration config) {
    super(config);
  }
  // no implementation
}
