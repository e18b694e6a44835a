package com.bralatix.sdk.util;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The Open Graph HTML meta properties describing an {@link Icon} as the {@code image} of a document,
 * scaled to configurable maximum {@link Dimensions} (default {@code 1200x627}).
 */
public final class OpenGraphHtmlImageMetadata {
    
    /**
     * Read the maximum {@link Dimensions} from a supplied {@link GetProperty} object's {@code width} and
     * {@code height} sub-properties, with the defaults {@code 1200} and {@code 627}.
     * 
     * @param props The {@link GetProperty} instance. Must not be {@code null}.
     * @return The configured maximum {@link Dimensions} or {@code null} if no useful
     *   properties were supplied
     */
    public static final Dimensions<Integer> getMaxDimensions(GetProperty props) {
        // The property names are "width" and "height", with 1200x627 as the defaults when they are
        // not set.
        Dimensions<Integer> preferredDimensions = Dimensions.getInstanceInPixels(
                SimpleProperties.loadInt(props,  "width", 1200),
                SimpleProperties.loadInt(props,  "height", 627));
        // When neither dimension is valid, null is returned, which getScaled receives as the
        // maximum.
        if (preferredDimensions.hasAtLeastOneValidDimension()) {
            return preferredDimensions;
        }
        return null;
    }
    
    /**
     * Get a new instance for the supplied values.
     * 
     * @param icon The {@link Icon}, must not be {@code null}.
     * @param props The {@link GetProperty} object for the maximum dimensions.
     * @return The new instance, never {@code null}.
     */
    public static final OpenGraphHtmlImageMetadata getInstance(Icon icon, GetProperty props) {
        // props is not checked for null here; it is only read later in getMaxDimensions.
        return new OpenGraphHtmlImageMetadata(Objects.requireNonNull(icon, "Icon"), props);
    }

    /** The icon used for this META image. */ 
    private final Icon icon;
    
    /** The {@link GetProperty} object for loading the settings such as the max dimensions. */
    private final GetProperty props;
    
    private OpenGraphHtmlImageMetadata(Icon icon, GetProperty props) {
        this.icon = icon;
        this.props = props;
    }
    
    /**
     * Get the {@link Icon}.
     * 
     * @return The {@link Icon}, never {@code null}.
     */
    public final Icon getIcon() {
        return this.icon;
    }

    /**
     * Retrieve the configured maximum {@link Dimensions} for the images, see
     * {@link #getMaxDimensions(GetProperty)}.
     * 
     * @return A {@link Dimensions} instance, may be {@code null}.
     */
    public final Dimensions<Integer> getMaxDimensions() {
        // The properties are read again on every call, so changes to props show up at print time.
        return getMaxDimensions(props);
    }
    
    /**
     * Print the HTML META {@code image} tags related to this object.
     * 
     * @param out The {@link PrintWriter} to print to. Must not be {@code null}.
     * @param urlgen The {@link TractionUrlGenerator} for generating the
     *   URL to the scaled image (see {@link Icon#getImageURL(TractionUrlGenerator)}).
     */
    public final void printOpenGraphImageMetaMarkupTag(PrintWriter out, TractionUrlGenerator urlgen) {
        // scale the icon to the configured maximum dimensions
        Icon useIcon = icon.getScaled(this.getMaxDimensions());
        // Type, width and height come from the scaled icon so that they match the URL being
        // printed.
        HtmlUtil.printOpenGraphMetaTag(out, "image", useIcon.getImageURL(urlgen));
        HtmlUtil.printOpenGraphMetaTag(out, "image:type", useIcon.getImageFileInfo().getContentType());
        HtmlUtil.printOpenGraphMetaTag(out, "image:width", String.valueOf(useIcon.getWidth()));
        HtmlUtil.printOpenGraphMetaTag(out, "image:height", String.valueOf(useIcon.getHeight()));
        // The alt text comes from the original icon's file info, not from the scaled copy.
        String alt = icon.getImageFileInfo().getDescription();
        if (StringUtils.isNotBlank(alt)) {
            HtmlUtil.printOpenGraphMetaTag(out, "image:alt", alt);
        }
    }
    
}
