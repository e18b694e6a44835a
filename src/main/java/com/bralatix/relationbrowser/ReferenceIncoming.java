/*
 * Provides a boolean tag that is true only when the scope's current reference exists and has the
 * incoming direction.
 */
package com.bralatix.relationbrowser;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class ReferenceIncoming extends BooleanTag
{
  public ReferenceIncoming(Configuration config)
  {
    super(config);
  }

  public boolean isTrue(Scope scope)
  {
    // With no current reference, the null check short-circuits and the tag evaluates false.
    Reference ref = scope.getCurrentReference();
    // DIRECTION_INCOMING marks an incoming reference
    return (ref != null && ref.getDirection() == Reference.DIRECTION_INCOMING);
  }
}
