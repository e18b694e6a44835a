package com.bralatix.sdk.sdl;

/**
 * Special Text wrapper to indicate that this text should
 * be treated as an invalid template.
 */
public final class ErrorTextTemplate extends Text {
  public ErrorTextTemplate(String text) {
    super(text);
  }

  @Override
  public final boolean isValid() {
    // This overrides the validity check so that the error text is never treated as a usable
    // template.
    return false;
  }
}
