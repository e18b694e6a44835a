/*
 * Comparison tag that passes when the value starts with the target.
 */
package com.bralatix.sdk.sdl.tag.lang;

public class CompareStartsWith extends CompareTag {


    @Override
    public boolean test(String value, String target) {
        return value.startsWith(target);
    }
}
