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

    /** An icon file standing for a missing or unusable image: it is not valid and has no content. */
    final class InvalidIconFile extends AbstractIconFile {
        private final Icon.ImageResourceType imageResourceType;

        public InvalidIconFile(final Icon.ImageResourceType imageResourceType) {
            super(Dimensions.getInvalidInstanceInPixels());
            this.imageResourceType = imageResourceType;
        }

        @Override
        protected boolean isUnderlyingFileValid() {
            return false;
        }

        @Override
        protected Dimensions<Integer> getInitDimensions() {
            return Dimensions.getInvalidInstanceInPixels();
        }

        @Override
        public Icon.ImageResourceType getImageResourceType() {
            return imageResourceType;
        }

        @Override
        public String getFilename() {
            return "";
        }

        @Override
        public java.io.InputStream getInputStream() throws java.io.IOException {
            throw new java.io.FileNotFoundException("No image (" + imageResourceType + ")");
        }

        @Override
        public String getContentType() {
            return null;
        }

        @Override
        public long getByteSize() {
            return -1;
        }

        @Override
        public java.util.Date getLastModified() {
            return null;
        }

        @Override
        public String getDirectURL(final com.bralatix.sdk.TractionUrlGenerator urlgen) {
            return null;
        }

        @Override
        public String getURL(final com.bralatix.sdk.TractionUrlGenerator urlgen) {
            return null;
        }

        @Override
        public String getDataUrl() {
            return null;
        }

        @Override
        public String toDebugString() {
            return "InvalidIconFile:{" + imageResourceType + "}";
        }

        @Override
        public String toString() {
            return toDebugString();
        }
    }
}
