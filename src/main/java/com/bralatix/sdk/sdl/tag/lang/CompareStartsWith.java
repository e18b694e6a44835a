package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;

/**
 * Starts with comparison between two String values.
 */
public class CompareStartsWith extends CompareTag {

    /**
     * Initializes the tag from the given configuration.
     *
     * @param config Configuration data used to initialize the tag.
     */
    public CompareStartsWith( final Configuration config ) {
        super( config );
    }
    
    /**
     * Check If A startsWith B
     * 
     * @param a the left hand side of comparison
     * @param b the right hand side of comparison
     */
    @Override
    public boolean test( final String a, final String b ) {
        // An empty b always matches; case folding and trimming are applied by CompareTag before
        // this call.
        return a.startsWith( b );
    }

}
