package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the url for the current reference using a url generator from the scope.
 */
public final class Reference_URL extends Tag {

    public Reference_URL(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The URL is built with the scope's current URL generator, so the same reference can
        // render different URLs depending on which generator the scope holds.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentReference().getURL(scope.getCurrentUrlGenerator()));
    }
 
} // end class Reference_URL
