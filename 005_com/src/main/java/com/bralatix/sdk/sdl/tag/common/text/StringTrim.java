/*
 * Passes the transformed input to StringWriteUtil.printTrimmed, which writes straight to the
 * output instead of returning a new string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;

public class StringTrim extends TransformingTag {

    
    protected final void applyTransformation(final Scope scope, final PrintWriter out, final String input) {
	
        StringWriteUtil.printTrimmed(out, input);
        
    }
	
	
}
