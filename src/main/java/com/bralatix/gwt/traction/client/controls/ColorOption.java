/*
 * Holds a display label and a value string for one selectable color, rendering the label as HTML
 * whose CSS classes come from the value's text after its last colon.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.HasDisplayValuePair;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class ColorOption implements HasDisplayValuePair {

    private final String displayText;
    private final String value;

    public ColorOption(String displayText, String value) {
        // A blank label is replaced with i18n.core.none_option() before it is stored.
        if (GwtUtil.isBlank(displayText)) {
            displayText = i18n.core.none_option();
        }
        this.displayText = displayText;
        this.value = value;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String getDisplayHtml() {
        // The label is HTML-escaped before it goes into the markup, and the class name comes from
        // the value through getClassName.
        return "<span class=\"" + getClassName() + "\"><b></b><span class=\"color-option-text\">" + SafeHtmlUtils.htmlEscape(displayText) + "</span></span>";
    }

    public String getText() {
        return displayText;
    }

    @Override
    public String getValue() {
        return value;
    }

    public boolean isValueMatch(String matchValue) {
        // A match is any value the LabelName.PARSING_COMPARATOR comparator ranks as equal (result
        // 0), not only an identical string.
        return LabelName.PARSING_COMPARATOR.compare(value, matchValue) == 0;
    }

    public String getColorText() {
        if ("".equals(value)) {
            return "none";
        }
        // "palette:red" gives "red", "a:b:c" gives "c", and "blue" has no colon and is returned
        // whole.
        int colon = value.lastIndexOf(":");
        if (colon >= 0) {
            return value.substring(colon + 1);
        }
        return value;
    }

    public String getClassName() {
        return "color-option color-" + getColorText();
    }

    public String[] getSearchableStrings() {
        return new String[]{displayText};
    }
}
