package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public interface DisplayValuePairProvider<T> {

	/*
	 * Supposed to produce text suitable for semantic versions of UI elements (select/option).
	 */
	public String getDisplayText(T t);

	/**
	 * HTML-escaped form of the display text.
	 */
	public default String getDisplayHtml(T t) {
		// The default escapes the display text, so implementations return plain text only.
		return SafeHtmlUtils.htmlEscape(getDisplayText(t));
	}

	/*
	 * The value to use.
	 */
	public String getValue(T t);
}
