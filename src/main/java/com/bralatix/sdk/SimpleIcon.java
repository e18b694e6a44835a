package com.bralatix.sdk;

import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;

import java.util.Objects;

/**
 * An {@link Icon} showing an image file, at its own size or scaled down (keeping its proportions) to fit
 * within maximum dimensions.
 */
public final class SimpleIcon implements Icon {

    private final IconFile file;

    private final Dimensions<Integer> maxDimensions;

    public SimpleIcon(IconFile file) {
        this(file, null);
    }

    /**
     * @param maxDimensions The dimensions to fit the image into, or null to show it at its own size.
     */
    public SimpleIcon(IconFile file, Dimensions<Integer> maxDimensions) {
        this.file = Objects.requireNonNull(file, "IconFile");
        this.maxDimensions = maxDimensions;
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
        final Dimensions<Integer> original = file.getOriginalDimensions();
        if (maxDimensions == null || !maxDimensions.hasAtLeastOneValidDimension()
            || original == null || !original.isWidthValid() || !original.isHeightValid()
            || original.fitsWithin(maxDimensions)) {
            return original;
        }
        // the smaller of the two ratios keeps both sides within bounds
        double ratio = Double.MAX_VALUE;
        if (maxDimensions.isWidthValid()) {
            ratio = Math.min(ratio, maxDimensions.getWidth().doubleValue() / original.getWidth().doubleValue());
        }
        if (maxDimensions.isHeightValid()) {
            ratio = Math.min(ratio, maxDimensions.getHeight().doubleValue() / original.getHeight().doubleValue());
        }
        return Dimensions.getInstanceInPixels(
            Math.max(1, (int) Math.round(original.getWidth() * ratio)),
            Math.max(1, (int) Math.round(original.getHeight() * ratio)));
    }

    @Override
    public final String getImageURL(TractionUrlGenerator urlgen) {
        return file.getEmbeddingURL(urlgen);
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
    public final Icon getScaled(Dimensions<Integer> size) {
        return new SimpleIcon(file, size);
    }

    @Override
    public final Icon withDimensions(Dimensions<Integer> size) {
        final Icon scaled = getScaled(size);
        if (Objects.equals(scaled.getDimensions(), size)) {
            return scaled;
        }
        return ForwardingIcon.wrapWithForcedDimensions(scaled, size);
    }

    @Override
    public final IconFile getImageFileInfo() {
        return file;
    }

    @Override
    public final ImageResourceType getImageResourceType() {
        return file.getImageResourceType();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof SimpleIcon o && file.equals(o.file) && Objects.equals(maxDimensions, o.maxDimensions);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(file, maxDimensions);
    }

    @Override
    public final String toString() {
        return "SimpleIcon[" + file + (maxDimensions == null ? "" : ", max " + maxDimensions) + "]";
    }
}
