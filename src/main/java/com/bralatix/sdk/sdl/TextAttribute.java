/*
 * An attribute with a fixed string value: eval ignores the scope, and getValue wraps the string in
 * a new Text on every call.
 */
package com.bralatix.sdk.sdl;

public class TextAttribute implements Attribute {
   private final String name;
   private final String value;

   public TextAttribute(String name, String value) {
      // intern throws NullPointerException for a null name.
      this.name = name.intern();
      this.value = value;
   }

   @Override public String getName() {
      return name;
   }

   @Override public Template getValue() {
      return new Text(value);
   }

   @Override public String eval(Scope scope) {
      return value;
   }

   @Override public boolean isFixedText() {
      return true;
   }

   @Override
   public String getFixedText() {
      return value;
   }
}
