/*
 * Replaces the tag's output with String.toLowerCase, which uses the JVM's default locale.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

public class StringToLowerCase extends SimpleTransformingTag {

    
    protected final String applyTransformation(final Scope scope, String output) {
    
        return output.toLowerCase();
        
    }
	
	
}
