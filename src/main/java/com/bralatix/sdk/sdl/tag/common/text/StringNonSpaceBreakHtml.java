package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.HtmlUtil;

/**
 * A tag that transforms its output into HTML with breaks in long non-space runs.
 *
 */
public final class StringNonSpaceBreakHtml extends SimpleTransformingTag {

    public StringNonSpaceBreakHtml(Configuration config) {
        super(config);
    }
    
    @Override
    protected final String applyTransformation(Scope scope, String output) {
        return HtmlUtil.getHtmlWithNonSpaceBreaks(scope.getContext(), output);
    }
}
