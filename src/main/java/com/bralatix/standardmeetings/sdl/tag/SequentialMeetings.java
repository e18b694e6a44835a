/*
 * Tag that supplies a set of meetings: MeetingsUtil.getMeetingsSequenceSet, given the current
 * entry and the mode read from configuration when the tag is constructed. Validation rejects
 * configurations whose mode cannot be parsed.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.MeetingsUtil;

import java.io.PrintWriter;

public final class
SequentialMeetings extends Entries {

  public SequentialMeetings(Configuration config) {
    super(config);
    mode = MeetingSequenceRelativeRequestMode.get(config);
  }

  /**
   * Volatile so that a mode written by the constructor is visible to threads rendering the tag.
   */
  private volatile
  MeetingSequenceRelativeRequestMode
    mode;

  public final
  boolean
  validateConfiguration(
    final Configuration   testConfig,
    final PrintWriter     errorStream)
  {
    if (MeetingSequenceRelativeRequestMode.get(testConfig) == null) {
      errorStream.println("The required property 'mode' is missing or invalid.");
      // True reports a configuration error, after the message is printed; false means the mode
      // parsed.
      return true;
    }
    return false;
  }


  public final
  String
  getType(
    final Scope           scope)
  {
    // Always multi, whatever the scope.
    return "multi";
  }

  public final
  EntrySet
  getAlreadyCompiledEntrySet(
    final Scope           scope)
  {
    // mode is null only if the constructor ran on a configuration that fails validation.
    return MeetingsUtil.getMeetingsSequenceSet(scope.getCurrentEntry(),
                                               mode);
  }
}
