package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ProfilePicture;

import java.util.Date;

/**
 * Show the last modified date for the current user's profile picture.
 * <p>
 * This is strongly related to {@link UserProfilePictureProperties}.
 * <p>
 * <b>TAG </b>: <tt>user:profilepicturelastmodified</tt>
 * <p>
 * Expects:
 * <ul>
 * <li>properties of {@link UserProfilePictureProperties}</li>
 * </ul>
 */
public class UserProfilePictureLastModified extends DateTag {
    public UserProfilePictureLastModified(Configuration config) {
        super(config);
    }

    /**
     * Get the date for the date tag. Returns the last modified date of the current user's profile
     * picture.
     * 
     * @param scope
     *            the scope to use.
     * 
     * @return The date or null if there is no date.
     */
    @Override
    public Date getDate(Scope scope) {
        // Uses the same display type attribute as UserProfilePictureProperties, read from this
        // tag.
        ProfilePicture pic = UserProfilePictureProperties.getProfilePicture(this, scope);

        // Null when there is no user or no picture of that type, so the date tag shows nothing.
        return (pic != null) ? pic.getLastModified() : null;
    }

}
