package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.PrintWriter;

/**
 * Encode the output to be used as a HTML Attribute Value. See
 * {@link HtmlUtil#printTagAttributeValue(PrintWriter, String)}.
 */
public final class HTMLAttributeValueEncode extends TransformingTag {
    public HTMLAttributeValueEncode(Configuration config) {
        super(config);
    }


    @Override
    protected final void applyTransformation(final Scope scope, final PrintWriter out, final String text) {
        // The text is written escaped for use inside an HTML attribute value.
        HtmlUtil.printTagAttributeValue(out, text);
    }

}
