package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;

/**
 * Less-than-or-equal-to comparison between two Double values.
 */
public class CompareLessThanOrEqualTo extends CompareTag {

    public CompareLessThanOrEqualTo( final Configuration config ) {
        super( config );
    }

    /**
     * Return <code>a &lt;= b</code>.
     * Input that cannot be parsed as a double is treated as 0.0.
     * 
     * @param a the left hand side of comparison
     * @param b the right hand side of comparison
     */
    @Override
    public boolean test( final String a, final String b ) {
        // Unparseable text on either side counts as 0.0, so "abc" <= "0" and "0" <= "xyz" are both
        // true.
        final double aval = NativeTypeConversion.stringToDouble( a, 0.0 );
        final double bval = NativeTypeConversion.stringToDouble( b, 0.0 );
        return (aval <= bval);
    }

}
