/*
 * Comparison tag that passes when value and target are exactly equal.
 */
package com.bralatix.sdk.sdl.tag.lang;

public class CompareEquals extends CompareTag {

    @Override
    public boolean test(String value, String target) {
        return value.equals(target);
    }
}
