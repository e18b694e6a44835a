/*
 * Static image tag for a blank image whose URL comes from the "url" configuration property,
 * falling back to the single-pixel path, and is read once in the constructor. The base class calls
 * it for the URL, extra attributes and preferred size of each scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Dimensions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HTMLBlankImage extends HTMLStaticImage {
    /** The default value for the "url" configuration property. */
    public static final String SINGLE_BLANK_PIXEL_IMAGE_URL_PATH = "/images/modern/px.gif";

    private volatile String urlPath;

    public HTMLBlankImage(Configuration props) {
		super(props);
		urlPath = SimpleProperties.loadString(getConfiguration(), "url", 
				SINGLE_BLANK_PIXEL_IMAGE_URL_PATH);
    }
    
    //---- HTMLStaticImage overridden methods ----

	@Override
	protected final String getUrl(Scope scope) {
		return urlPath;
	}

	@Override
	protected final Map<String, String> getOtherAttributes(Scope scope) {
		// Insertion order keeps border first, ahead of the pass-through attributes added after it.
		Map<String,String> otherAttrs = new LinkedHashMap<>();
		otherAttrs.put("border", "0");
		addPassThroughAttributesToOtherAttributes(scope, otherAttrs);
		return otherAttrs;
	}

	@Override
	protected final Dimensions<Integer> getPreferredDimensions(Scope scope) {
		Dimensions<Integer> preferredDimensions = getDimensionsFromAttributes(scope);
    	// Dimensions with no valid value count as unset, so null is returned instead.
    	if (preferredDimensions == null || !preferredDimensions.hasAtLeastOneValidDimension())
    		return null;
		return preferredDimensions;
	}
}
