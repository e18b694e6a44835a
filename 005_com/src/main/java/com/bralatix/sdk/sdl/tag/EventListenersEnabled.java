package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns {@code true} if notification listeners are enabled on the server.
 *
 */
public class EventListenersEnabled extends BooleanTag {
    public EventListenersEnabled(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    // This only checks the server-wide switch. It ignores the enabled state of any single
    // listener.
    return scope.getContext().getServer().eventListenersEnabled();
  }

}
