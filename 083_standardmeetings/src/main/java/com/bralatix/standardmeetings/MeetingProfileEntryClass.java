package com.bralatix.standardmeetings;

import com.bralatix.sdk.EntryClass;

/**
 * The {@link EntryClass} that represents a meeting profile.
 *
 */
public final class MeetingProfileEntryClass extends EntryClass {
  // no implementation
}
