/*
 * Case-sensitive string equality test for a comparison tag: true only when A and B have exactly
 * the same characters.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;

/**
 * Equality comparison between two String values.
 */
public class CompareEquals extends CompareTag {

    public CompareEquals( final Configuration config ) {
        super( config );
    }

    @Override
    public boolean test( final String a, final String b ) {
        return a.equals( b );
    }

}
