/*
 * Prints the transformed input as many times as the times attribute gives, with nothing between
 * copies. Null or empty input, or a count of zero or less, prints nothing.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class StringRepeat extends TransformingTag {


    private static final String ATTR_NAME_TIMES = "times";
    private static final String ATTR_NAME_STRING = "string";
        

    /**
     * Subclasses may override this; an absent times attribute gives 0.
     */
    protected int getRepetitions(final Scope scope) {

        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NAME_TIMES, scope), 0);

    }
  
    
    protected final void applyTransformation(final Scope scope, final PrintWriter out, final String input) {

        // Checked first, so an empty input never evaluates the times attribute.
        if (StringUtils.isEmpty(input)) {

            return;
        }

        int reps = getRepetitions(scope);

        if (reps <= 0) {
        
            return;
            
        }
        
        // Copies go straight to the writer; times=3 with input ab writes ababab without building a
        // joined string.
        for (int i = 0; i < reps; i++) {
            out.print(input); 
        }

    }
    
    
}
