/*
 * True when a contains b as a substring, compared case-sensitively.
 */
package com.bralatix.sdk.sdl.tag.lang;

public class CompareContains extends CompareTag {

    @Override
    public boolean test(String a, String b) {
        return a.contains(b);
    }

}
