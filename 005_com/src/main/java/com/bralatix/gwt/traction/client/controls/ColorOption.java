/*
 * Holds one color picker choice as a display text and a value, and derives a CSS class from the
 * value so each option can be styled as a swatch.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.HasDisplayValuePair;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * Used for the color picker
 */
public class ColorOption implements HasDisplayValuePair {
  private final String displayText;
  private final String value;

  public ColorOption(String displayText, String value) {
    // A blank label is replaced by the localized "none" text, so the option never renders without
    // a label.
    if (GwtUtil.isBlank(displayText)) {
      displayText = i18n.core.none_option();
    }
    this.displayText = displayText;
    this.value = value;
  }

  /***** HasDisplayValuePair implementation ********/
  public String getDisplayText() {
    return displayText;
  }

  public String getDisplayHtml() {
    // Only the display text is escaped here, while the class part comes from the value through
    // getClassName.
    return "<span class=\"" + getClassName() + "\"><b></b><span class=\"color-option-text\">" +
              SafeHtmlUtils.htmlEscape(displayText) +
            "</span></span>";
  }

  public String getText() {
    return displayText;
  }

  public String getValue() {
    return value;
  }

  public boolean isValueMatch(final String matchValue) {
    return LabelName.PARSING_COMPARATOR.compare(value, matchValue) == 0;
  }

  /***************************/

  public String getColorText() {
    // An empty value is the "none" color. Otherwise only the part after the last colon counts, so
    // "palette:red" gives "red" and "blue" stays "blue".
    if ("".equals(value)) {
      return "none";
    } else {
      final int colon = value.lastIndexOf(':');
      if (colon >= 0) {
        return value.substring(colon + 1);
      } else {
        return value;
      }
    }
  }

  public String getClassName() {
    // For value "palette:red" this yields "color-option color-red".
    return "color-option color-" + getColorText();
  }

  public String[] getSearchableStrings() {
    return new String[] {displayText};
  }
}
