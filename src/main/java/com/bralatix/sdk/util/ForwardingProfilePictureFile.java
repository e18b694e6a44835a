/*
 * Implements ProfilePictureFile by handing the profile-picture, image, display and debug calls to
 * the ProfilePictureFile returned by delegate(), while file-level calls come from
 * ForwardingFileInfo. Subclasses supply delegate() and can override single methods to change one
 * behavior while the rest pass straight through.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.ForwardingFileInfo;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;

public abstract class ForwardingProfilePictureFile extends ForwardingFileInfo
        implements ProfilePictureFile
{
    @Override
    protected abstract ProfilePictureFile delegate();

    @Override
    public ProfilePicture.DisplayType getDisplayType()
    {
        return delegate().getDisplayType();
    }

    @Override
    public ProfilePicture.OwnershipScope getOwnershipScope()
    {
        return delegate().getOwnershipScope();
    }

    /**
     * The delegate's other version is returned as is, not wrapped in this forwarder, so subclass
     * overrides do not apply to it; an IOException from the delegate propagates unchanged.
     */
    @Override
    public ProfilePictureFile getOtherVersion(ProfilePicture.DisplayType otherType) throws IOException
    {
        return delegate().getOtherVersion(otherType);
    }

    @Override
    public String getDirectURL(TractionUrlGenerator urlgen)
    {
        return delegate().getDirectURL(urlgen);
    }

    @Override
    public Icon getImage(Dimensions<Integer> maxDimensions)
    {
        return delegate().getImage(maxDimensions);
    }

    @Override
    public Icon.ImageResourceType getImageResourceType()
    {
        return delegate().getImageResourceType();
    }

    @Override
    public String getDisplayName()
    {
        return delegate().getDisplayName();
    }

    @Override
    public Dimensions<Integer> getOriginalDimensions()
    {
        return delegate().getOriginalDimensions();
    }

    @Override
    public String toDebugString()
    {
        return delegate().toDebugString();
    }
}
