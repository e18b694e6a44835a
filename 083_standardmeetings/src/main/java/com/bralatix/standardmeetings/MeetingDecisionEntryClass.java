package com.bralatix.standardmeetings;

import com.bralatix.sdk.EntryClass;

/**
 * The {@link EntryClass} that represents a meeting decision.
 *
 */
public final class MeetingDecisionEntryClass extends EntryClass {
  // no implementation
}
