/*
 * A template that writes its fixed string unchanged and ignores the scope.
 */
package com.bralatix.sdk.sdl;

import java.io.IOException;
import java.io.PrintWriter;

public class Text implements Template {
  private final String text;

  public Text(String t) { this.text = t; }

  public void eval(Scope scope, PrintWriter sink) throws IOException {
    sink.print(text);
  }

  public String getText() {
    return text;
  }
}
