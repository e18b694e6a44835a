/*
 * Passes the input to StringEscapeUtil.escapeMultipleCharacters with backslash and dollar sign,
 * the two characters that carry special meaning in a Java regex replacement string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.StringEscapeUtil;

import java.io.PrintWriter;

public final class RegexReplacementEscape extends TransformingTag {
    
	protected final void applyTransformation(final Scope scope, final PrintWriter out, final String input) {
		
		StringEscapeUtil.escapeMultipleCharacters(out, input, "\\$");
	
	}
	
	
}
