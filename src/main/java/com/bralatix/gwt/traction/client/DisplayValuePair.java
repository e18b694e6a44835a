/*
 * Holds a value with its display text and optional display HTML as plain public fields. When no
 * HTML is set, the HTML getter escapes the display text.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public class DisplayValuePair implements ViewContent, HasDisplayValuePair {

	/**
	 * The copy stores the source's HTML getter result, so an escaped fallback becomes an explicit
	 * display HTML in the copy.
	 */
	public static DisplayValuePair copy(HasDisplayValuePair pair) {
		return new DisplayValuePair(pair.getValue(), pair.getDisplayText(), pair.getDisplayHtml());
	}

	public String value;
	public String displayText;
	public String displayHtml;

	/**
	 * No-arg constructor that should only be used by RPC.
	 */
	public DisplayValuePair() {}

	/**
	 * Leaves the HTML null, so the HTML getter escapes the display text.
	 */
	public DisplayValuePair(String value, String displayText) {
		this(value, displayText, null);
	}

	public DisplayValuePair(String value, String displayText, String displayHtml) {
		this.value = value;
		this.displayText = displayText;
		this.displayHtml = displayHtml;
	}

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public String getDisplayHtml() {
		if(displayHtml == null)
			return SafeHtmlUtils.htmlEscape(getDisplayText());
		return displayHtml;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {

		return "{display:"+displayText+",value:"+value+"}";
	}
}
