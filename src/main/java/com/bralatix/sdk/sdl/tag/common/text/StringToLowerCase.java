/*
 * Tag transformation that returns the body text in lower case; toLowerCase is called without a
 * locale, so the JVM default locale applies.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

/**
 * Converts the input to lower case.
 *
 */
public final class StringToLowerCase
  extends SimpleTransformingTag {

  public StringToLowerCase(Configuration config) {
    super(config);
  }

  @Override
  protected final String applyTransformation(Scope scope, String output) {
    return output.toLowerCase();
  }

}
