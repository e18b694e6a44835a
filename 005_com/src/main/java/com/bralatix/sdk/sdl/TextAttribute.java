/*
 * An attribute holding fixed text. Evaluation ignores the scope and returns the stored string.
 */
package com.bralatix.sdk.sdl;

public class TextAttribute implements Attribute {
  private final String name;
  private final String value;

  public TextAttribute(String name_, String value_) {
    name = name_.intern();
    value = value_;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Template getValue() {
    // Wraps the same string in a new Text template on each call.
    return new Text(value);
  }

  @Override
  public String eval(Scope scope) {
    return value;
  }

  @Override
  public boolean isFixedText() {
    return true;
  }

  /**
   * Available because isFixedText reports true.
   */
  public String getFixedText() {
    return value;
  }
}
