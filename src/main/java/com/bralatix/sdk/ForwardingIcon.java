package com.bralatix.sdk;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.ImageUtil;

import java.util.Objects;

/**
 * An {@link Icon} that hands every call on to another icon; subclasses override what they change.
 */
public abstract class ForwardingIcon extends ForwardingObject implements Icon {

    /**
     * @return An icon like {@code icon} but reporting the given dimensions, e.g. for an image shown at a size
     *         other than its own.
     */
    public static final Icon wrapWithForcedDimensions(final Icon icon, final Dimensions<Integer> dimensions) {
        Objects.requireNonNull(icon, "Icon");
        Objects.requireNonNull(dimensions, "Dimensions");
        return new ForwardingIcon() {
            @Override
            protected final Icon delegate() {
                return icon;
            }

            @Override
            public final Dimensions<Integer> getDimensions() {
                return dimensions;
            }

            @Override
            public final int getWidth() {
                return dimensions.getWidth();
            }

            @Override
            public final int getHeight() {
                return dimensions.getHeight();
            }

            @Override
            public final String getWidthHTML() {
                return ImageUtil.getImgWidthAttributeHtml(dimensions.getWidth());
            }

            @Override
            public final String getHeightHTML() {
                return ImageUtil.getImgHeightAttributeHtml(dimensions.getHeight());
            }

            @Override
            public final Icon withDimensions(Dimensions<Integer> size) {
                return wrapWithForcedDimensions(icon, size);
            }
        };
    }

    protected ForwardingIcon() {
    }

    @Override
    protected abstract Icon delegate();

    @Override
    public boolean isValid() {
        return delegate().isValid();
    }

    @Override
    public String getFilename() {
        return delegate().getFilename();
    }

    @Override
    public Dimensions<Integer> getDimensions() {
        return delegate().getDimensions();
    }

    @Override
    public int getWidth() {
        return delegate().getWidth();
    }

    @Override
    public int getHeight() {
        return delegate().getHeight();
    }

    @Override
    public String getImageURL(TractionUrlGenerator urlgen) {
        return delegate().getImageURL(urlgen);
    }

    @Override
    public String getContentId() {
        return delegate().getContentId();
    }

    @Override
    public String getDataUrl() {
        return delegate().getDataUrl();
    }

    @Override
    public String getWidthHTML() {
        return delegate().getWidthHTML();
    }

    @Override
    public String getHeightHTML() {
        return delegate().getHeightHTML();
    }

    @Override
    public Icon getScaled(Dimensions<Integer> size) {
        return delegate().getScaled(size);
    }

    @Override
    public Icon withDimensions(Dimensions<Integer> size) {
        return delegate().withDimensions(size);
    }

    @Override
    public IconFile getImageFileInfo() {
        return delegate().getImageFileInfo();
    }

    @Override
    public ImageResourceType getImageResourceType() {
        return delegate().getImageResourceType();
    }

    @Override
    public String getTitle() {
        return delegate().getTitle();
    }

    @Override
    public String getAltText() {
        return delegate().getAltText();
    }
}
