/*
 * Writes the print text from the scope's current URL generator, given the scope's context,
 * supplied lazily to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionUrlGenerator_print
                                extends Tag
{
    public TractionUrlGenerator_print(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            // The context lookup sits inside the lambda with the generator lookup, so a failure in
            // either is handled by the helper.
            return scope.getCurrentUrlGenerator().print(scope.getContext());
        });
    }
}
