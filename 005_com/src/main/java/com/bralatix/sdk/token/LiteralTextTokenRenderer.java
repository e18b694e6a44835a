/*
 * Renders a token whose first unnamed property holds Base64 text as plain text. getTextToken
 * decodes that property through the BASE64_DECODED_TEXT loader and wraps the original token in
 * LiteralTextToken. The wrapper answers text and format itself and forwards name and property
 * calls to the original. render and isEmpty then hand this wrapper to the context's text renderer,
 * and each of them decodes again, since nothing is cached.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import javax.annotation.Nonnull;

/**
 * Renderer for literal text tokens.
 *
 * <p>A literal text token carries its replacement content Base64-encoded in its first unnamed property; the decoded text is rendered as plain text.
 *
 *
 */
public final class LiteralTextTokenRenderer extends TokenRenderer {

    /**
     * Keeping the original token as delegate preserves its name, properties and rapid selector
     * format while replacing only its text.
     */
    private static final class LiteralTextToken extends ForwardingToken implements TextToken {
        private final Token token;
        private final String decodedPlainText;

        private LiteralTextToken(Token token, String decodedPlainText) {
            this.token = token;
            this.decodedPlainText = decodedPlainText;
        }

        @Override
        @Nonnull
        public final String toString() {
            // ForwardingObject's toString gives the original token's text, so the suffix tells the
            // wrapper apart from the token it wraps.
            return super.toString() + " (decoded)";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final String getText() {
            return decodedPlainText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final TextFormat getFormat() {
            return TextFormat.TEXT_ONLY;
        }

        @Override
        protected final Token delegate() {
            return token;
        }
    }

    /**
     * Decodes each raw property value as Base64 when the property is loaded through this loader.
     */
    private static final PropertyLoader<String> BASE64_DECODED_TEXT = new AbstractPropertyLoader<String>(String.class) {
        @Override
        public final String apply(String name, String rawValue) {
            return Base64Util.getDecodedString(rawValue, Debug.render);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        tokenContext.getTokenRendererSet().getTextRenderer().render(getTextToken(token), tokenContext, out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {
        return tokenContext.getTokenRendererSet().getTextRenderer().isEmpty(getTextToken(token), tokenContext);
    }

    private final LiteralTextToken getTextToken(Token token) {
        String decodedText = token.getProperty(Token.getPropertyNameForUnnamedProperty(0), BASE64_DECODED_TEXT, true);
        return new LiteralTextToken(token, decodedText);
    }
}
