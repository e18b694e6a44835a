package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.InputStream;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;

/**
 * Base of the icon files: the original dimensions are those given to the constructor, else those the subclass knows
 * (getInitDimensions), else those read from the image itself, worked out once. getImage gives an Icon of this file
 * scaled to fit within the requested dimensions.
 */
public abstract class AbstractIconFile implements IconFile {

    private volatile Dimensions<Integer> originalDimensions;

    protected AbstractIconFile() {
        this(null);
    }

    protected AbstractIconFile(final Dimensions<Integer> originalDimensions) {
        this.originalDimensions = originalDimensions;
    }

    /** Whether the file behind this object can be used. */
    protected abstract boolean isUnderlyingFileValid();

    /** The dimensions the subclass knows without reading the image, or null (here: none known). */
    protected Dimensions<Integer> getInitDimensions() {
        return null;
    }

    @Override
    public boolean isValid() {
        return isUnderlyingFileValid();
    }

    @Override
    public Dimensions<Integer> getOriginalDimensions() {
        Dimensions<Integer> d = originalDimensions;
        if (d == null) {
            d = getInitDimensions();
            if (d == null) d = isUnderlyingFileValid() ? readDimensions() : Dimensions.getInvalidInstanceInPixels();
            originalDimensions = d;
        }
        return d;
    }

    /** Replaces the known dimensions, e.g. once the file behind this object has been (re)written. */
    protected final void updateDimensions(final Dimensions<Integer> dimensions) {
        originalDimensions = dimensions;
    }

    private final Dimensions<Integer> readDimensions() {
        try (InputStream in = getInputStream()) {
            return ImageUtil.getDimensions(in);
        } catch (final IOException | RuntimeException e) {
            return Dimensions.getInvalidInstanceInPixels();
        }
    }

    @Override
    public String getDisplayName() {
        return getFilename();
    }

    @Override
    public String getDescription() {
        return getDisplayName();
    }

    @Override
    public String getFormattedSize() {
        return NumberFormats.getFormattedByteSize(getByteSize());
    }

    @Override
    public FileData getFileData() {
        return FileData.createFromFileInfo(this);
    }

    @Override
    public Icon getImage(final Dimensions<Integer> maxDimensions) {
        final Dimensions<Integer> original = getOriginalDimensions();
        return new IconFileIcon(this, maxDimensions == null ? original : ImageUtil.getScaledDimensions(original, maxDimensions));
    }

    /** An Icon showing an IconFile at given dimensions. */
    private static final class IconFileIcon implements Icon {
        private final IconFile file;
        private final Dimensions<Integer> dimensions;

        IconFileIcon(final IconFile file, final Dimensions<Integer> dimensions) {
            this.file = file;
            this.dimensions = dimensions == null ? Dimensions.getInvalidInstanceInPixels() : dimensions;
        }

        @Override
        public final boolean isValid() {
            return file.isValid();
        }

        @Override
        public final String getFilename() {
            return file.getFilename();
        }

        @Override
        public final Dimensions<Integer> getDimensions() {
            return dimensions;
        }

        @Override
        public final String getImageURL(final TractionUrlGenerator urlgen) {
            return file.getURL(urlgen);
        }

        @Override
        public final String getContentId() {
            return file.getContentId();
        }

        @Override
        public final String getDataUrl() {
            return file.getDataUrl();
        }

        @Override
        public final Icon getScaled(final Dimensions<Integer> box) {
            return new IconFileIcon(file, ImageUtil.getScaledDimensions(file.getOriginalDimensions(), box));
        }

        @Override
        public final Icon withDimensions(final Dimensions<Integer> newDimensions) {
            return new IconFileIcon(file, newDimensions);
        }

        @Override
        public final IconFile getImageFileInfo() {
            return file;
        }

        @Override
        public final Icon.ImageResourceType getImageResourceType() {
            return file.getImageResourceType();
        }

        @Override
        public final String toString() {
            return "Icon:{" + file.toDebugString() + ", " + dimensions + "}";
        }
    }
}
