package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.AbstractCustomEntryTag;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.MeetingsUtil;

import java.io.PrintWriter;

public final class
SequentialMeeting extends AbstractCustomEntryTag {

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


  /**
   * The single entry of the tag: the sequential meeting, or none.
   */
  protected final
  Entry
  getSingleEntry(
    final Scope           scope)
  {
    // A mode of null is possible only if the constructor ran on a configuration that failed
    // validation.
    return MeetingsUtil.getSequentialMeeting(scope.getCurrentEntry(), mode);
  }
}
