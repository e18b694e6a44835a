package com.bralatix.sdk.live;

import com.bralatix.sdk.sdl.SDL;

/**
 * An abstract representation of an action performed on a particular object. It
 * could also represent an animation run on an object or what-have-you.
 */
@SDL
public interface Operation {

  /**
   * Operations are identified by name. StandardOperation returns the lowercase constant name.
   */
  String getName();

  String getDisplayName();

}
