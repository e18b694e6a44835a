package com.bralatix.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;

/**
 * Profile pictures have no stored image, URL or direct URL by default; implementations must
 * override these to supply one.
 */
public interface ProfilePictureFile extends IconFile {

    @Override
    default public Icon.ImageResourceType getImageResourceType() {
        return Icon.ImageResourceType.PROFILE_PICTURE;
    }

    /**
     * @return Thumbnail or full size version ?
     */
    public ProfilePicture.DisplayType getDisplayType();

    /**
     * @return Global or user profile picture ?
     */
    public ProfilePicture.OwnershipScope getOwnershipScope();

    /**
     * @param displayType
     * @return Thumbnail or full size version
     * @throws java.io.IOException
     */
    public ProfilePictureFile getOtherVersion(ProfilePicture.DisplayType displayType) throws IOException;

    /**
     * Gets some meaningful URL or null if not stored separately.
     *
     * @param urlgen
     * @return
     */
    @Override
    default public String getURL(TractionUrlGenerator urlgen) {
        return null;
    }

    /**
     * Gets some meaningful URL that will point to the file or null if not
     * stored separately.
     *
     * @param urlgen
     * @return
     */
    @Override
    default public String getDirectURL(TractionUrlGenerator urlgen) {
        return null;
    }

    /**
     * Gets the icon image.
     *
     * @param maxDimensions A maximum can be given in the form of Dimensions<Integer>(width, height). Null means no scaling.
     * @return The scaled profile pictures (if any) or null.
     */
    @Override
    default public Icon getImage(Dimensions<Integer> maxDimensions) {
        return null;
    }

    /**
     * The size of the picture scaled to the maximum (null: not scaled), or null if there is no picture.
     */
    default public Dimensions<Integer> getDimensions(Dimensions<Integer> maxDimensions) {
        final Icon image = getImage(maxDimensions);
        return image == null ? null : image.getDimensions();
    }

}
