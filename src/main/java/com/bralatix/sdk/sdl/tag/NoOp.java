package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This SDL tag is guaranteed to do nothing more than evaluate its children
 * if it has any.
 *
 */
public class NoOp extends Tag {
    public NoOp(Configuration config) {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Children still run, so wrapping content in this tag leaves output unchanged.
        this.evalChildren(scope, out);
    }
    
    /**
     * Does nothing. 
     */
    @Override
    public void addToStack(Scope scope, StringBuilder stack) {
        
    }
    
    /**
     * Supplies a configuration that specifies this tag has no name. 
     */
    @Override
    public Configuration getConfiguration() {
        // Keeps a named configuration available even when none was set.
        return super.getConfiguration() != null ? super.getConfiguration() : SimpleProperties.getEmptyConfiguration("[no-op SDL tag]");
    }

}
