/*
 * Renders text that a token carries base64-encoded in its first unnamed property. render and
 * isEmpty both call getTextToken, which decodes that property and wraps the original token in a
 * LiteralTextToken. The wrapper forwards the name and properties to the original token and reports
 * the decoded text in TEXT_ONLY format. The wrapper is then handed to the text renderer of the
 * token context's renderer set, so that renderer decides both the output and whether the token
 * counts as empty.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import javax.annotation.Nonnull;

/**
 * Renders literal plain text carried base64-encoded in a token.
 *
 * The decoded text is rendered by the text renderer of the token context.
 *
 */
public final class LiteralTextTokenRenderer extends TokenRenderer
{
    // wraps the original token together with its decoded plain text
    private static final class LiteralTextToken extends ForwardingToken implements TextToken
    {
        /**
         * The original token, which receives every forwarded call, and the text already decoded
         * from it, which getText returns.
         */
        private final Token token;
        private final String decodedPlainText;

        private LiteralTextToken(Token token, String decodedPlainText)
        {
            this.token = token;
            this.decodedPlainText = decodedPlainText;
        }


        // ***** Object Overrides *****


        @Nonnull
        @Override
        public final String toString()
        {
            // ForwardingObject's toString gives the wrapped token's string, so this shows the
            // original token marked as decoded.
            return super.toString() + " (decoded)";
        }


        // ***** TextToken *****


        @Override
        public final String getText()
        {
            return decodedPlainText;
        }


        @Override
        public final TextFormat getFormat()
        {
            return TextFormat.TEXT_ONLY;
        }


        @Override
        protected final Token delegate()
        {
            return token;
        }
    }

    // decoder to retrieve the plain text
    private static final PropertyLoader<String> BASE64_DECODED_TEXT = new AbstractPropertyLoader<String>(
        String.class)
    {
        @Override
        public final String apply(String name, String rawValue)
        {
            // Called by the token's property lookup with the raw property value; the decoded
            // string becomes the value that getTextToken receives.
            return Base64Util.getDecodedString(rawValue, Debug.render);
        }
    };


    public LiteralTextTokenRenderer(Configuration configuration)
    {
        super(configuration);
    }


    // ***** rendering *****


    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out)
    {
        TokenRendererSet rendererSet = tokenContext.getTokenRendererSet();
        // The property is decoded again on each call, so render and isEmpty each do their own
        // decoding and build their own wrapper.
        rendererSet.getTextRenderer().render(getTextToken(token), tokenContext, out);
    }


    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext)
    {
        TokenRendererSet rendererSet = tokenContext.getTokenRendererSet();
        return rendererSet.getTextRenderer().isEmpty(getTextToken(token), tokenContext);
    }


    // ***** helpers *****

    // the first unnamed property holds the base64-encoded plain text
    private final LiteralTextToken getTextToken(Token token)
    {
        String name = Token.getPropertyNameForUnnamedProperty(0);
        String decodedText = token.getProperty(name, BASE64_DECODED_TEXT, true);
        // A new wrapper is built for every call and is not kept.
        return new LiteralTextToken(token, decodedText);
    }
}
