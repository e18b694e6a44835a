/*
 * Builds a URL string step by step in one StringBuilder. Raw text is appended as is, and each
 * non-null parameter is prefixed with '?' if it is the first and '&' otherwise. An optional '#'
 * fragment can also be added. asPutProperty adapts the builder so that every property put becomes
 * a printParam call.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.Strings;

public class UrlBuilder {

  protected final StringBuilder sb;

  protected boolean waitingForFirstParameter = true;

  public UrlBuilder() {
    this.sb = new StringBuilder();
  }

  public UrlBuilder(String url) {
    this.sb = new StringBuilder(url);
    // A URL such as "view?x=1" already has a query, so the next parameter continues it as
    // "view?x=1&a=b".
    this.waitingForFirstParameter = url.indexOf('?') < 0;
  }

  public final void append(String s) {
    sb.append(s);
  }

  public void addFragment(String frag) {
    if (frag != null) {
      sb.append('#').append(frag);
    }
  }

  public void printParam(String name, String value, boolean urlEncode) {
    // A null value drops the whole parameter, name included, and leaves the separator state
    // unchanged.
    if (value != null) {
      sb.append(waitingForFirstParameter ? '?' : '&');

      if (urlEncode) {
        UrlUtil.printUrlEncoding(sb, name);
      } else {
        // Without URL encoding, only '&' is escaped as %26 so that it cannot split the query; '='
        // and other characters pass through unchanged.
        sb.append(Strings.CS.replace(name, "&", "%26"));
      }
      sb.append('=');
      if (urlEncode) {
        UrlUtil.printUrlEncoding(sb, value);
      } else {
        sb.append(Strings.CS.replace(value, "&", "%26"));
      }
      waitingForFirstParameter = false;
    }
  }

  @Override
  public String toString() {
    return sb.toString();
  }
  
  public final PutProperty asPutProperty(boolean urlEncode) {
    return new PutProperty() {

      public final String getName() {
        return "URL builder";
      }

      @Override
      public final void putProperty(String key, String value) {
        // Each key/value pair is printed with the encoding flag captured when the adapter was
        // created.
        UrlBuilder.this.printParam(key, value, urlEncode);
      }
    };
  }
}
