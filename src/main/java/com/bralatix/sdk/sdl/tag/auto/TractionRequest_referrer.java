/*
 * Writes the current request's referrer, taken from the scope's context and supplied lazily to
 * writeNonEmptyWithDefaultErrorHandling together with the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionRequest_referrer
                             extends Tag
{
    public TractionRequest_referrer(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The context and request lookups run only when the helper calls the lambda, so their
        // failures are handled there rather than in eval.
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            return scope.getContext().getRequest().getReferrer();
        });
    }
}
