/*
 * Transforming tag whose output is the incoming value written to the writer through
 * XmlUtil.printLiteralText.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.util.XmlUtil;

import java.io.PrintWriter;

public final class XMLEncode extends TransformingTag {
    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String value) {
        XmlUtil.printLiteralText(out, value);
    }
}
