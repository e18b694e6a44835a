/*
 * Comparison tag that passes when the value ends with the target.
 */
package com.bralatix.sdk.sdl.tag.lang;

public class CompareEndsWith extends CompareTag {

    @Override
    public boolean test(String value, String target) {
        return value.endsWith(target);
    }
}
