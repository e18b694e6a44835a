/*
 * Writes the cancel text from the scope's current URL generator, passing it the scope's context,
 * supplied lazily through writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionUrlGenerator_cancel
                                 extends Tag
{
    public TractionUrlGenerator_cancel(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            // Both the generator lookup and the context lookup happen inside the lambda, so a
            // failure in either is handled by the helper.
            return scope.getCurrentUrlGenerator().cancel(scope.getContext());
        });
    }
}
