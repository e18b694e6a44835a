package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Dimensions;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the Traction SDK Standard Configuration markup that generates <a href="https://ogp.me/#metadata" target="_top">Open Graph protocol</a>
 * META tags for an image. Standard Configuration implementors can extend this class and provide the ability to supply
 * data for the following OpenGraph META tags:
 * <ul>
 * <li><span style="font-family: monospace">&lt;meta property="og:image" content="..." /&gt;</span></li>
 * <li><span style="font-family: monospace">&lt;meta property="og:image:type" content="..." /&gt;</span></li>
 * <li><span style="font-family: monospace">&lt;meta property="og:image:width" content="..." /&gt;</span></li>
 * <li><span style="font-family: monospace">&lt;meta property="og:image:height" content="..." /&gt;</span></li>
 * <li><span style="font-family: monospace">&lt;meta property="og:image:alt" content="..." /&gt;</span> (in the cases
 * where the image has a non-blank text description)</li>
 * </ul>
 * <p>If no image is available, then no tags are generated. It is up to the HTML document that includes this code
 * to guarantee such tags as <span style="font-family: monospace">&lt;meta property="og:type" content="..." /&gt;</span>
 * are present.</p>
 */
@Beta
public abstract class HTMLOpenGraphImageMetaMarkupTag extends Tag {
    protected HTMLOpenGraphImageMetaMarkupTag(Configuration config) {
        super(config);
    }


    /**
     * Emits nothing when no icon is available. Otherwise it writes the four image tags in a fixed
     * order, followed by the alt tag only when the description is not blank.
     */
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        Icon icon = getIcon(scope);

        if (icon == null) {
            return;
        }

        // When the width and height attributes are absent, the maximum falls back to 1200 by 627.
        // The icon is scaled to that bound, and the width and height tags report the scaled icon's
        // own size rather than the bound.
        Dimensions<Integer> maxDimensions = getMaxDimensions(scope);

        if (maxDimensions != null) {
            icon = icon.getScaled(maxDimensions);
        }

        // Each META is written as a start tag only, and the URL comes from the current scope's URL
        // generator.
        HtmlUtil.writeStartTag(out, "META", ImmutableMap.of("property", "og:image", "content", icon.getImageURL(scope.getCurrentUrlGenerator())));
        HtmlUtil.writeStartTag(out, "META", ImmutableMap.of("property", "og:image:type", "content", icon.getImageFileInfo().getContentType()));
        HtmlUtil.writeStartTag(out, "META", ImmutableMap.of("property", "og:image:width", "content", String.valueOf(icon.getWidth())));
        HtmlUtil.writeStartTag(out, "META", ImmutableMap.of("property", "og:image:height", "content", String.valueOf(icon.getHeight())));

        String alt = icon.getImageFileInfo().getDescription();

        // A null, empty or whitespace-only description produces no og:image:alt tag.
        if (StringUtils.isNotBlank(alt)) {
            HtmlUtil.writeStartTag(out, "META", ImmutableMap.of("property", "og:image:alt", "content", alt));
        }
    }

    /**
     * Implementors should return the {@link Icon} to use to generate {@code "og:image"} META tags.
     *
     * @param scope The {@link Scope}.
     *
     * @return {@link Icon} to use to generate {@code "og:image"} META tags.
     */
    protected abstract Icon getIcon(final Scope scope);

    /**
     * <p>Returns the maximum dimensions (in pixels) to specify for the {@code "og:image"} tag. This is not necessarily
     * the actual dimensions of the image. The actual dimensions of the image that are written out to the
     * {@code "og:image:width"} and {@code "og:image:height"} tags will indicate the actual size of the image.</p>
     *
     * <p>The dimensions are read from the {@code width} and {@code height} attributes on the tag, which default to
     * {@code 1200} and {@code 627} pixels respectively when missing or unparsable.</p>
     *
     * <p>If neither dimension is valid, then {@code null} will be returned.</p>
     *
     * @param scope The {@link Scope}.
     *
     * @return Maximum dimensions (in pixels) to specify for the {@code "og:image"} tag if at least one dimension is
     * valid, or {@code null} otherwise.
     */
    protected final Dimensions<Integer> getMaxDimensions(final Scope scope) {
        String widthAttr = getAttributeValue("width", scope);
        String heightAttr = getAttributeValue("height", scope);

        // An attribute that is missing or fails to parse falls back to its own default
        // independently. For example, width="abc" with no height gives 1200 by 627, and
        // width="800" alone gives 800 by 627.
        Dimensions<Integer> preferredDimensions = Dimensions.getInstanceInPixels(
            NativeTypeConversion.stringToInt(widthAttr, 1200), NativeTypeConversion.stringToInt(heightAttr, 627)
        );

        // Returning null here tells eval to skip scaling, so the icon keeps its original size.
        if (preferredDimensions.hasAtLeastOneValidDimension()) {
            return preferredDimensions;
        } else {
            return null;
        }
    }
}
