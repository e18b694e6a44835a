package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

/**
 * Escapes values to avoid back references in the replacement text, this is needed when replacing
 * one string with another in regular expression filters.  For example, the replacement text
 * includes the dollar sign ($) and backslash (\) which are special tokens defined to be replaced
 * by captured identifiers and the regular expression text.
 * <p>
 * Before using this tag be sure you really understand how to use the {@link RegexReplace} tag.
 * Misuse of these tags can create garbled or unpredictable results.
 * @see RegexReplace
 */
public final class RegexReplacementEscape extends FilterTag {
    public RegexReplacementEscape(Configuration config) {
        super(config);
    }


  @Override
  public final String applyFilter(Scope scope, String output) {
    final String escaped = FormUtil.escapeMultipleCharacters(
    		output, "\\$");
    return escaped;
  }
}
