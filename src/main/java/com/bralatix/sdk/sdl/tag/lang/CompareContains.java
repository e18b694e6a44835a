package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;

/**
 * Contain comparison between two String values.
 */
public class CompareContains extends CompareTag {

    /**
     * Initializes the tag from the given configuration.
     *
     * @param config Configuration data used to initialize the tag.
     */
    public CompareContains( final Configuration config ) {
        super( config );
    }
    
    /**
     * Check If A contains B
     * 
     * @param a the left hand side of comparison
     * @param b the right hand side of comparison
     */
    @Override
    public boolean test( final String a, final String b ) {
        // An empty b always matches, since every string contains the empty string.
        return a.contains( b );
    }

}
