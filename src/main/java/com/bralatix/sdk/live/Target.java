package com.bralatix.sdk.live;

import com.bralatix.sdk.sdl.SDL;

/**
 * Interface indicating a target on which an activity is occurring, either at a
 * particular depth or one of its containers
 */
@SDL
public interface Target {

  /**
   * The tractionId of the document
   */
  String getId();

  /**
   * The tractionId of the document container (where target.getContainerId() ==
   * getId() it is a root document)
   */
  String getContainerId();

  /**
   * The display names are for showing the target and its container.
   */
  String getDisplayName();

  String getContainerDisplayName();

}
