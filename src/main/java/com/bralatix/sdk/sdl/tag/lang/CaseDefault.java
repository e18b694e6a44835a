package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Marks the default action inside a <code>&lt;sw:switch/&gt;</code> tag.
 */
public class CaseDefault extends Tag {
	
	/**
     * Initializes the tag from the given configuration.
     * 
     * @param config Configuration data used to initialize the tag.
     */
    public CaseDefault( final Configuration config ) {
        // No extra configuration is read; the enclosing switch decides when this tag's children
        // run.
        super( config );
    }

    /**
     * Evaluate the tag's contents.
     * 
     * @param scope The current scope.
     * @param out Output stream for evaluation.
     */
    @Override
    public void eval( final Scope scope, final PrintWriter out ) throws IOException {
    	// Output is just the children; choosing whether to run the default branch is left to the
    	// switch.
    	evalChildren( scope, out );
    }
    
}
