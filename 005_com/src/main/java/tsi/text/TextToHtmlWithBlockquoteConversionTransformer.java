/*
 * Converts plain text with '>' or '|' quote prefixes into HTML blockquotes by passing both
 * transform forms to a default QuoteConverter; it reads no configuration, and validation always
 * returns false.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.Transformer;

import java.io.PrintWriter;

public final class TextToHtmlWithBlockquoteConversionTransformer extends Transformer {
    private final QuoteConverter converter;

    {
        converter = QuoteConverter.getDefaultInstance();
    }

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final String transform(String text) {
        return converter.convert(text);
    }

    @Override
    public final void transform(CharSequence text, Appendable out) {
        converter.convert(text, out);
    } // end transform( CharSequence, Appendable )
}
