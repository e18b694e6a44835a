package com.bralatix.sdk.token;

import com.bralatix.sdk.TractionUrlGenerator;

import java.util.Map;

/**
 * Represents a token that behaves similar to an HTML link
 *
 */

public interface LinkToken extends ViewToken, GetURL {
	@Override
	String getURL();

	/**
	 * URL built with the given generator, as opposed to the no-argument form.
	 */
	String getURL(TractionUrlGenerator urlGenerator);

	/**
	 * Returns the text replacement for this token without including any related link text.
	 *
	 * @param tokenContext
	 *            a token context
	 * @return the rapid selector format of this token without link text
	 */
	public String getRapidSelectorFormatNoText(TokenContext tokenContext);

    String getClassName();

    Map<String, String> getAttributes();
}
