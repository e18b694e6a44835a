/*
 * Replaces the output with the part between the begin and end attributes. begin defaults to 0 and
 * end defaults to the end of the string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.log.Debug;

public final class StringSubstring extends SimpleTransformingTag {

    protected final String applyTransformation(final Scope scope, String output) {
        
        int begin = NativeTypeConversion.string2int(getAttributeValue("begin", scope), 0);  
        int end = NativeTypeConversion.string2int(getAttributeValue("end", scope), -1);
        
        try {
        
            // A negative end (the default -1 included) or an end equal to the length takes the
            // rest. With "hello", begin=2 gives "llo", and begin=1 end=3 gives "el".
            if (end < 0 || end == output.length()) {
            
                return output.substring(begin);
                
            } else {
            
                return output.substring(begin, end);
                
            }
    
        }
        catch (StringIndexOutOfBoundsException e) {
            
            // Out-of-range indices, such as begin=9 on "hello", are logged and the output is
            // returned unchanged.
            Debug.logError(e, "Failed to apply substring", scope);
            
        }
        
        return output;
	
    }
	
	
}
