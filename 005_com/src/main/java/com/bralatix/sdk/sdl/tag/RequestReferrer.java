/*
 * Prints the current request's Referer header into the template output, HTML-escaped so the five
 * markup-significant characters appear as entities.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RequestReferrer extends Tag {
    public RequestReferrer(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    // A missing header comes back null and prints as nothing, not "null".
    out.print(escapeHtml(scope.getContext().getRequest().getHeader("referer")));
  }

  private static String escapeHtml(String text) {
    if (text == null) {
      return "";
    }
    // Escaping only lengthens text, so the input length is a minimum capacity.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        // Example: `a<b` becomes `a&lt;b`.
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
