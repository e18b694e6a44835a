package com.tractionsoftware.gwt.user.client.util;

import com.google.gwt.dom.client.Element;

/**
 * Small browser helpers.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * The computed (effective) value of a style property of the element, e.g. "backgroundColor";
     * falls back to the element's own style where the browser has no getComputedStyle.
     */
    public static final native String getComputedStyle(Element e, String name) /*-{
        if ($wnd.getComputedStyle) {
            var style = $wnd.getComputedStyle(e, null);
            return style ? style[name] : null;
        }
        if (e.currentStyle) {
            return e.currentStyle[name];
        }
        return e.style[name];
    }-*/;
}
