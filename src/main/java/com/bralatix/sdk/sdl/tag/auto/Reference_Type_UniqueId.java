package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the unique id of the current reference's type.
 */
public final class Reference_Type_UniqueId extends Tag {

    public Reference_Type_UniqueId(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The id is fetched inside the supplier so that a missing reference or type fails within
        // the helper's error handling, not in this method.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentReference().getType().getUniqueId()));
    }
 
} // end class Reference_Type_UniqueId
