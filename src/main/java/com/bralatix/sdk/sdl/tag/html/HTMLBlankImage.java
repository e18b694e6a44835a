package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Dimensions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides image source URL of transparent pixel.
 * <p>
 * This tag should only be used when image is needed in HTML. CSS should be used for all image layouting possible with CSS meaning that this tag should not normally be used.
 * </p>
 */
public final class HTMLBlankImage extends HTMLStaticImage {

	/** Relative URL of a one-pixel image path. */
	public static final String SINGLE_BLANK_PIXEL_IMAGE_URL_PATH = "/images/modern/px.gif";

	/**
	 * URL path of the transparent pixel image, read from the "url" configuration property.
	 */
	private volatile String urlPath;

	public HTMLBlankImage(final Configuration configuration) {
		super(configuration);
		// The path is read once per configuration; it falls back to the built-in pixel image when
		// "url" is not set.
		this.urlPath = SimpleProperties.loadString(this.getConfiguration(), "url", SINGLE_BLANK_PIXEL_IMAGE_URL_PATH);
	}

	@Override
	protected final String getUrl(final Scope scope) {
		return this.urlPath;
	}

	@Override
	protected final java.util.Map<String, String> getOtherAttributes(final Scope scope) {
		final Map<String, String> otherAttrs = new LinkedHashMap<>();
		// Border is put first, so pass-through attributes added after it can replace it.
		otherAttrs.put("border", "0");
		addPassThroughAttributesToOtherAttributes(scope, otherAttrs);
		return otherAttrs;
	}

	@Override
	protected final Dimensions<Integer> getPreferredDimensions(final Scope scope) {
		final Dimensions<Integer> preferredDimensions = getDimensionsFromAttributes(scope);
		// Without at least one valid width or height from the attributes, null is returned and no
		// size is preferred.
		if(preferredDimensions != null && preferredDimensions.hasAtLeastOneValidDimension()) {
			return preferredDimensions;
		}
		return null;
	}
}
