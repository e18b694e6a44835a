package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;

/**
 * Greater-than comparison between two Double values.
 */
public class CompareGreaterThan extends CompareTag {

    public CompareGreaterThan( final Configuration config ) {
        super( config );
    }

    /**
     * Return <code>a &gt; b</code>.
     * Input that cannot be parsed as a double is treated as 0.0.
     * 
     * @param a the left hand side of comparison
     * @param b the right hand side of comparison
     */
    @Override
    public boolean test( final String a, final String b ) {
        // Unparseable text on either side counts as 0.0, so "abc" > "-1" is true and "abc" > "0"
        // is false.
        final double aval = NativeTypeConversion.stringToDouble( a, 0.0 );
        final double bval = NativeTypeConversion.stringToDouble( b, 0.0 );
        return (aval > bval);
    }

}
