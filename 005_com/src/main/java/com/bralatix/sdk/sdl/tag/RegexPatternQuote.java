package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.regex.Pattern;

/**
 * Quotes a text that it can be used as a regular expression string.
 * <p>
 * This tag uses the Pattern.quote static method.
 * @see java.util.regex.Pattern
 */
public final class RegexPatternQuote extends FilterTag {
    public RegexPatternQuote(Configuration config) {
        super(config);
    }


  @Override
  public final String applyFilter(Scope scope, String output) {
    return Pattern.quote(output);
  }
}
