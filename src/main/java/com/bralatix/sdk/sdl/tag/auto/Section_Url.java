package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the url for the current section (context) if it is available.
 */
public final class Section_Url extends Tag {

    public Section_Url(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The URL depends on the scope's current URL generator; the generator and the section are
        // both resolved inside the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentSection().getUrl(scope.getCurrentUrlGenerator()));
    }
 
} // end class Section_Url
