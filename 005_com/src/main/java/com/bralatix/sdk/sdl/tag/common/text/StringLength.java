/*
 * Replaces the tag's output with its length in UTF-16 chars as a decimal string; "hello" gives
 * "5", and null gives "0".
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;

public final class StringLength extends SimpleTransformingTag {

    
    protected final String applyTransformation(final Scope scope, String output) {
    
        if (output == null) {
        
            return "0";
            
        }
        
        return NativeTypeConversion.intToString(output.length());
        
    }

    
}
