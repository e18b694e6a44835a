package com.bralatix.sdk.view;

import com.bralatix.sdk.util.HtmlUtil;

/**
 * A {@link UrlBuilder} that writes the parameters as hidden form fields instead of a query
 * string, for forms that must submit the same state a URL would carry. Only the parameters are
 * written; text given to {@link #append(String)} (a URL base) is not wanted in a form and should
 * not be given.
 */
public class HiddenBuilder extends UrlBuilder {

  public HiddenBuilder() {
    super();
  }

  /**
   * Writes <code>&lt;input type="hidden" name="..." value="..."&gt;</code>. The value is
   * submitted by the form, so it is HTML-encoded, never URL-encoded: <code>urlEncode</code> does
   * not apply.
   */
  @Override
  public void printParam(String name, String value, boolean urlEncode) {
    // A null value adds nothing, as for a URL.
    if (value != null) {
      sb.append("<input type=\"hidden\" name=\"");
      HtmlUtil.printTagAttributeValue(sb, name);
      sb.append("\" value=\"");
      HtmlUtil.printTagAttributeValue(sb, value);
      sb.append("\">");
      waitingForFirstParameter = false;
    }
  }

  /**
   * A fragment stays on the client and a form has no field for it, so it is left out.
   */
  @Override
  public void addFragment(String frag) {
  }
}
