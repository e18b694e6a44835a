/*
 * Marks an activity as ongoing or complete.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.sdl.SDL;

@SDL
public enum State {

  ONGOING, COMPLETE;

  @SDL(ignore = true)
  public final boolean requiresNewStart(State oldState) {
    if (this == oldState) {
      return false;
    }
    return switch (this) {
      case ONGOING ->
        false;
      case COMPLETE ->
        true;
    };
  }

  @Override
  public String toString() {
    return this.name();
  }

}
