/*
 * Turns plain text into HTML literal text with line breaks through HtmlUtil, either returned as a
 * String or written to an Appendable.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

@Beta
public final class TextToHtmlTransformer extends Transformer {

    @Override
    public final boolean validateConfiguration(
            Configuration config, PrintWriter errorStream) {
        // Reports the configuration as not valid, whatever is passed.
        return false;
    }

    @Override
    public final String transform(final String text) {
        return HtmlUtil.getLiteralTextWithLineBreaks(text);
    }

    @Override
    public final void transform(
            final CharSequence text, final Appendable out) {

        HtmlUtil.printLiteralTextWithLineBreaks(out, text);
    }

}
