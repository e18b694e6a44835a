/*
 * Replaces the tag's output with the result of HtmlUtil.getHtmlWithNonSpaceBreaks, which also
 * receives the scope's context.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.HtmlUtil;

public final class StringNonSpaceBreakHtml extends SimpleTransformingTag {

    
    protected final String applyTransformation(final Scope scope, String output) {
	
        return HtmlUtil.getHtmlWithNonSpaceBreaks(scope.getContext(), output);
        
    }  
        
	
}
