/*
 * Boolean SDL tag that is true when MeetingsUtil finds a sequential meeting for the current entry
 * in the mode read from the tag's configuration.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.MeetingsUtil;

import java.io.PrintWriter;

public final class HasSequentialMeeting extends BooleanTag {

  public HasSequentialMeeting(Configuration config) {
    super(config);
    mode = MeetingSequenceRelativeRequestMode.get( config );
  }
  
  private volatile MeetingSequenceRelativeRequestMode mode;
  
  /**
   * Prints an error and returns true when the mode property does not resolve for the given
   * configuration. It returns false when the mode resolves.
   */
  public final boolean validateConfiguration( final Configuration testConfig, final PrintWriter errorStream ) {  
    if ( null == MeetingSequenceRelativeRequestMode.get( testConfig ) ) {
      errorStream.println( "The required property 'mode' is missing or invalid." );
      return true;
    }
    return false;
  }
  

  public final boolean isTrue( final Scope scope ) {
    return MeetingsUtil.hasSequentialMeeting( scope.getCurrentEntry(), mode );
  }

}
