/*
 * Exposes a URL as a text token whose text is the URL itself, rendered without any formatting.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.util.TextFormat;

public interface URLToken extends TextToken, GetURL {
	@Override
	String getURL();

	@Override
	default String getText() {
		return this.getURL();
	}

	@Override
	default TextFormat getFormat() {
		return TextFormat.TEXT_ONLY;
	}
	
	boolean isHttpImplied();
	
	String getTargetFrameName();
}
