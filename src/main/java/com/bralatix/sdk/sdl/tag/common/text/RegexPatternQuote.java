package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import java.util.regex.Pattern;

/**
 * Escape text for use in a literal pattern comparison by enclosing it between <code>\Q</code> and
 * <code>\E</code>.
 */
public final class RegexPatternQuote extends SimpleTransformingTag {
  public RegexPatternQuote(Configuration config) {
    super(config);
  }

  @Override
  protected final String applyTransformation(Scope scope, String output) {
    // Metacharacters in the input are matched literally, e.g. "a.b" matches only "a.b".
    return Pattern.quote(output);
  }
}
