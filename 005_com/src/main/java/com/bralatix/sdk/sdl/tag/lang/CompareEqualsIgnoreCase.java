/*
 * Comparison tag that passes when value and target match, ignoring case.
 */
package com.bralatix.sdk.sdl.tag.lang;

public class CompareEqualsIgnoreCase extends CompareTag {

    @Override
    public boolean test(String value, String target) {
        return value.equalsIgnoreCase(target);
    }
}
