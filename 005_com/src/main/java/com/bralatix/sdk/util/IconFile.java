package com.bralatix.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.file.FileInfo;

/** A file that holds an image shown as an icon (a file icon, logo, profile picture, content image, ...). */
public interface IconFile extends FileInfo {

    /** The name to show for the image. */
    String getDisplayName();

    /** The pixel size of the image as stored; the invalid instance if it is not known. */
    Dimensions<Integer> getOriginalDimensions();

    /** What kind of image this is. */
    Icon.ImageResourceType getImageResourceType();

    /** A description of this object for log messages. */
    String toDebugString();
}
