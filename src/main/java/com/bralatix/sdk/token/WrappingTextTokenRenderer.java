/*
 * Renders a text token as plain text with zero-width spaces inserted, so long runs without spaces
 * can wrap. The inserter is built once per renderer from the wrap_characters setting and reused
 * for every token.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.TextWrapUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Token renderer for text that attempts to wrap text that would
 * otherwise overflow.
 */
public class WrappingTextTokenRenderer extends TextTokenRenderer {
    private static final String getTextOnly(String htmlInput, TextFormat inputFormat) {
        return getFormattedText(inputFormat, TextFormat.TEXT_ONLY, htmlInput);
    }

    public WrappingTextTokenRenderer(Configuration config) {
        super(config);
        // wrap_characters is read with no default and passed to the inserter factory together with
        // null.
        this.zwspInserter = TextWrapUtil.createNonSpaceWrapInserter(
                SimpleProperties.loadString(config, PROP_NAME_WRAP_CHARACTERS),
                null);
    }

    @Override
    protected final void renderText(TextToken textToken, TokenContext tokenContext, PrintWriter out) {
        printWrappedText(textToken, tokenContext, out);
    }

    private final void printWrappedText(
            TextToken textToken,
            TokenContext tokenContext,
            PrintWriter out) {
        final String defToken = textToken.getText();
        // Null and empty text both return before any format conversion or output.
        if (StringUtils.isEmpty(defToken)) {
            // nothing to render for empty text
            return;
        }
        else {
            // The token's text is converted from its own format to text-only before insertion, and
            // output goes through the writer from tokenContext.applyOutputTextFormat, inside
            // IOUtil.runIOOperationSafe.
            final String textOnly = getTextOnly(defToken, textToken.getFormat());
            IOUtil.runIOOperationSafe(() -> zwspInserter.printWithZeroWidthSpacesInserted(
                    tokenContext.applyOutputTextFormat(out), textOnly));
        }
    }

    public static final String PROP_NAME_WRAP_CHARACTERS = "wrap_characters";

    private final TextWrapUtil.ZeroWidthSpaceInserter zwspInserter;
}
