package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;

@Beta
public final class TextToHtmlTransformer extends Transformer {

    public TextToHtmlTransformer(Configuration config) {
        super(config);
    }

    /**
     * Returns the escaped HTML representation of <var>text</var>, interpreting it as plain text 
     * with line breaks.
     * 
     * See {@link #transform(CharSequence, Appendable)}.
     */
    @Override
    public final String transform(String text) {
        // Line breaks in the text become HTML line breaks as well as being escaped. The Appendable
        // version below must produce the same output.
        return HtmlUtil.getLiteralTextWithLineBreaks(text);
    }

    /**
     * Prints the escaped HTML representation of <var>text</var> into <var>out</var>, interpreting it 
     * as plain text with line breaks.
     * 
     * See {@link #transform(String)}.
     */
    @Override
    public final void transform(CharSequence text, Appendable out) {
        HtmlUtil.printLiteralTextWithLineBreaks(out, text);
    }
}
