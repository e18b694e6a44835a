package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public interface HasDisplayValuePair extends ViewContent
{
    public String getValue();

    public String getDisplayText();

    // Don't override - for use by UI code.
    public default String getDisplayHtml()
    {
        // Escapes the display text so it can go into markup; implementations supply plain text
        // only.
        return SafeHtmlUtils.htmlEscape(getDisplayText());
    }
}
