/*
 * Implements IconFile by forwarding the display name, original dimensions, image resource type and
 * debug string to the IconFile from delegate(), while file-level calls come from
 * ForwardingFileInfo. delegate() is narrowed to IconFile so these forwards compile without casts.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.file.ForwardingFileInfo;

public abstract class ForwardingIconFile extends ForwardingFileInfo implements IconFile
{
    @Override
    protected abstract IconFile delegate();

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
    public Icon.ImageResourceType getImageResourceType()
    {
        return delegate().getImageResourceType();
    }

    @Override
    public String toDebugString()
    {
        return delegate().toDebugString();
    }
}
