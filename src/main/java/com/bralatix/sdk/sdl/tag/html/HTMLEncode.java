/*
 * Tag that writes its untransformed input as literal HTML text through HtmlUtil.printLiteralText,
 * so markup characters are encoded rather than interpreted as HTML.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.PrintWriter;

/**
 * Writes the given input as literal HTML text, encoding any HTML entities.
 */
@Beta
public final class HTMLEncode extends TransformingTag {
    public HTMLEncode(Configuration config) {
        super(config);
    }


    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String untransformedInput) {
        HtmlUtil.printLiteralText(out, untransformedInput);
    }

}
