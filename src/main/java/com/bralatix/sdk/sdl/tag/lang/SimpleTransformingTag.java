package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Abstract for simple String-to-String transformations.
 * <p>
 * Calls {@link #applyTransformation(Scope, String)}.
 */
public abstract class SimpleTransformingTag extends TransformingTag {

    public SimpleTransformingTag(Configuration config) {
        super(config);
    }

    /**
     * Applies a simple String-to-String transformation.
     */
    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
        // Bridges to the String-returning form; the result is printed without a trailing line
        // break.
        out.print(applyTransformation(scope, input));
    }

    /**
     * Applies a simple String-to-String transformation.
     */
    protected abstract String applyTransformation(Scope scope, String input);
}
