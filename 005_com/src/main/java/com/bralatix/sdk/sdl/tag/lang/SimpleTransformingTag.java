package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Extension of {@link TransformingTag} where the returned values are only strings and other types
 * are converted to strings e.g. by using $toString:<tt>object</tt>$.
 * 
 * Examples: uppercase, lowercase, RegEx replacements, ...
 *
 */
public abstract class SimpleTransformingTag extends TransformingTag {

    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
        // Bridges to the string-returning variant; the whole transformed result is printed at
        // once, with no line break.
        out.print(applyTransformation(scope, input));
    }
    
    /**
     * Transforms the input.
     * 
     * @param scope current scope
     * @param str input string
     * @return the transformed string
     */
    protected abstract String applyTransformation(Scope scope, String str);

}
