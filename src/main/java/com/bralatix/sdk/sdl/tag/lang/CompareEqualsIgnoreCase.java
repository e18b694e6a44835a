package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;

/**
 * Equality comparison between two String values, ignoring the case sensitivity.
 */
public class CompareEqualsIgnoreCase extends CompareTag {

    public CompareEqualsIgnoreCase( final Configuration config ) {
        super( config );
    }

    @Override
    public boolean test( final String a, final String b ) {
        // Case is ignored here even when the ignorecase attribute is false.
        return a.equalsIgnoreCase( b );
    }

}
