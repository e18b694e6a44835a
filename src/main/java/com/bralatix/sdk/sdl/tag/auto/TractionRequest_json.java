/*
 * Prints the current request's parameters as JSON directly to the tag's output writer. The
 * printing runs inside runIOOperationWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class TractionRequest_json
                         extends Tag
{
    public TractionRequest_json(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Unlike the text tags, this hands the scope and out to the request to write into, so the
        // helper wraps an I/O action rather than a returned string. That is why eval declares
        // IOException.
        runIOOperationWithDefaultErrorHandling(scope, () -> {
            scope.getContext().getRequest().printRequestParametersAsJSON(scope, out);
        });
    }
}
