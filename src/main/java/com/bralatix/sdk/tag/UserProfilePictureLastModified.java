/*
 * Supplies a date tag whose value is the last-modified time of the current user's profile picture
 * image, or null when no picture is available.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.view.ProfilePicture;

/**
 * Custom date tag that returns the lastModified Date of the proper ProfilePicture from the current User.
 */
public final class UserProfilePictureLastModified extends AbstractDateTag {
  
  public UserProfilePictureLastModified(Configuration config) {
    super(config);
  }

  @Override
  public final UTCDisplayDate getUTCDisplayDate(Scope scope) {
    // A null function makes the helper pick the image size from this tag's displaytype attribute.
    // The helper returns null, after logging, when there is no current user or the lookup throws.
    ProfilePicture pic = UserProfilePictureProperties.getProfilePictureForCurrentUser(this, scope, null);
    if (pic == null) {
      return null;
    } else {
      return new SimplestUTCDisplayDate(DateType.NONE, pic.getImage().getImageFileInfo().getLastModified(), false);
    }
  }
  
}
