package com.bralatix.standardmeetings;

import com.bralatix.sdk.TaskEntryClass;

/**
 * The {@link TaskEntryClass} that represents a meeting task.
 * 
 *
 */
public final class MeetingTaskEntryClass extends TaskEntryClass {
  // no implementation
}
