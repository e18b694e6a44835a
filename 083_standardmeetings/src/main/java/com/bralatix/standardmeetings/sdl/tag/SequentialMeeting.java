package com.bralatix.standardmeetings.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.MeetingsUtil;

import java.io.PrintWriter;

public final class
SequentialMeeting extends EntryTag {

  public SequentialMeeting(Configuration config) {
    super(config);
    mode = MeetingSequenceRelativeRequestMode.get(config);
  }

  /**
   * Volatile so that a mode written by the constructor is visible to threads rendering the tag.
   */
  private volatile    MeetingSequenceRelativeRequestMode        mode;

  public final
  boolean
  validateConfiguration(
    final Configuration   testConfig,
    final PrintWriter     errorStream)
  {
    // Returns true to signal a configuration error and false when the configuration is valid.
    if (MeetingSequenceRelativeRequestMode.get(testConfig) == null) {
      errorStream.println("The required property 'mode' is missing or invalid.");
      return true;
    }
    return false;
  }


  protected final
  String
  getType(
    final Scope           scope)
  {
    // Marks this tag as producing at most one entry.
    return "single";
  }

  protected final
  EntrySet
  getAlreadyCompiledEntrySet(
    final Scope           scope)
  {
    // A mode of null is possible only if the constructor ran on a configuration that failed
    // validation.
    final Entry seqMeeting = MeetingsUtil.getSequentialMeeting(scope.getCurrentEntry(), mode);

    if (seqMeeting != null) {
      return SimpleEntrySet.createInstance(seqMeeting.getJournalRequest(),
                                           ImmutableSet.of(seqMeeting));
    } else {
      // With no sequential meeting, the result is an empty set tied to the current request, not
      // null.
      return SimpleEntrySet.createEmptyInstance(scope.getCurrentJournalRequest());
    }
  }
}
