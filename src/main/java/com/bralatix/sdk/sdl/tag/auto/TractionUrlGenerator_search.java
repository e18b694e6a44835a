/*
 * Writes the search text from the scope's current URL generator, supplied lazily to
 * writeNonEmptyWithDefaultErrorHandling together with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class TractionUrlGenerator_search extends Tag {
    public TractionUrlGenerator_search(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            // search takes no context, so only the generator lookup and the call run inside the
            // lambda under the helper's handling.
            return scope.getCurrentUrlGenerator().search();
        });
    }
}
