/*
 * Comparison tag that converts both strings to doubles with stringToDouble and passes when the
 * value is smaller.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;

public class CompareLessThan extends CompareTag {

    @Override
    public boolean test(String value, String target) {
        double aval = NativeTypeConversion.stringToDouble(value, 0);
        double bval = NativeTypeConversion.stringToDouble(target, 0);
        // Comparing doubles makes the order numeric, not lexical.
        return aval < bval;
    }
}
