/*
 * Comparison tag that converts both strings to doubles with stringToDouble and passes when the
 * value is smaller or equal.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;

public class CompareLessThanOrEqualTo extends CompareTag {

    @Override
    public boolean test(String value, String target) {
        double aval = NativeTypeConversion.stringToDouble(value, 0);
        double bval = NativeTypeConversion.stringToDouble(target, 0);
        // Equal numbers pass here.
        return aval <= bval;
    }
}
