package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.StringEscapeUtil;

import java.io.PrintWriter;

/**
 * This tag takes its input and escapes it so it can often be used in a regular
 * expression replacement specification.
 * 
 *
 */
public final class RegexReplacementEscape extends TransformingTag {
    
    /**
     * Constructs this tag from its configuration.
     * @param config object giving this tag its configuration
     */
    public RegexReplacementEscape(Configuration config) { 
        super(config); 
    }

    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
        // Backslash and dollar are the characters a regex replacement string treats specially;
        // each gets a preceding escape.
        StringEscapeUtil.escapeMultipleCharacters(out, input, "\\$"); //$NON-NLS-1$
    }

}
