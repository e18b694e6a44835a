/*
 * A literal-text template that prints its text unchanged and ignores the scope. toString returns
 * only the class name, so structure dumps do not show the text.
 */
package com.bralatix.sdk.sdl;

import java.io.IOException;
import java.io.PrintWriter;

public class Text implements Template {

   private final String text;

   public Text(String text) {
      this.text = text;
   }

   @Override public void eval(Scope scope, PrintWriter out) throws IOException {
      out.print(text);
   }

   @Override public String toString() {
      return getClass().getName();
   }

   public String getText() {
      return text;
   }
}
