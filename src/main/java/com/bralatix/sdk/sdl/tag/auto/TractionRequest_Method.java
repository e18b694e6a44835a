/*
 * Writes the method of the current request, taken from the scope's context and supplied lazily to
 * writeNonEmptyWithDefaultErrorHandling with the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionRequest_Method
                               extends Tag
{
    public TractionRequest_Method(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The helper calls this lambda itself, so a failing context or request lookup is handled
        // there instead of escaping eval.
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            return scope.getContext().getRequest().getMethod();
        });
    }
}
