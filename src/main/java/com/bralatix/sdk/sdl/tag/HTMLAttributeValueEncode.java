package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

/**
 * Encodes the body output for use as an HTML tag attribute value.
 */
public final class HTMLAttributeValueEncode extends FilterTag {
	public HTMLAttributeValueEncode(Configuration config) {
		super(config);
	}

	
	@Override
	public final String applyFilter(Scope scope, String output) {
		// Encoding is minimal, meant for use inside a tag attribute value, not for general HTML
		// text.
		return FormUtil.getMinimallyEntityEncodedForHtmlTagAttributeValue(output);
	}
}
