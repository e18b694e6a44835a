package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

import java.util.regex.Pattern;

/**
 * A tag that escapes special characters for use inside regular expressions.
 */
public final class RegexPatternQuote extends SimpleTransformingTag {
    
    @Override
    protected final String applyTransformation(
            final Scope scope, final String childOutput) {

        // Pattern.quote wraps the text so that every character matches literally.
        return Pattern.quote(childOutput);
    }

}
