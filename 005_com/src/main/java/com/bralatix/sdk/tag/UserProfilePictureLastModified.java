/*
 * Date tag giving the last-modified time of the current user's profile picture image file, or null
 * when there is no picture.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.DateType;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.view.ProfilePicture;

public final class UserProfilePictureLastModified extends AbstractDateTag {

    @Override
    public final UTCDisplayDate getUTCDisplayDate(Scope scope) {

        final ProfilePicture picture = UserProfilePictureProperties
                .getProfilePictureForCurrentUser(this, scope, null);

        if (picture == null) {
            return null;
        } else {
            // The date is built from the last-modified value of the image file info, with
            // DateType.NONE as its type.
            return new SimplestUTCDisplayDate(DateType.NONE,
                    picture.getImage().getImageFileInfo().getLastModified(),
                    false);
        }
    }
}
