package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;

/**
 * An interface for a notification profile.
 * 
 * 
 * 
 */
@SDL(tag = "notificationprofile")
public interface NotificationProfile
    extends GetProperty
{
  /**
   * 
   * @return the unique (per user) name of the profile
   */
  @Override
  String getName();

  /**
   * if display name is blank then return a default one
   */
  String getDisplayName(Context context);

  /**
   * If an edit display name is defined return that. Else return the display
   * name.
   * 
   * @param context the request context
   * @return the name to display for editing.
   */
  String getDisplayNameForEdit(Context context);

  /**
   * 
   * @return true if this is the default profile
   */
  boolean isDefault();

  /**
   * 
   * @return the associated transport to do the delivery
   */
  EventTransport getTransport();

  /**
   * 
   * @return true if the profile can added by setting preferences
   */
  boolean isAutomatic();
}
