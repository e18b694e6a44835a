package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.JavaUtil;

import java.io.PrintWriter;

/**
 * Encode a snippet of content for safe use inside a Java string
 * literal.
 */
public final class JavaEncode extends TransformingTag {

    @Override
    protected final void applyTransformation(final Scope scope,
            final PrintWriter output, final String childResult) {
        // The output is a Java string literal form of the child output.
        JavaUtil.printStringLiteral(output, childResult);
    }
    
}
