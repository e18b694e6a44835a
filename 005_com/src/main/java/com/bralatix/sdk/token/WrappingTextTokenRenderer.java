/*
 * Renders text tokens as plain text with zero-width spaces inserted so long runs can wrap.
 * setConfiguration builds the inserter from the wrap_characters property, and rendering needs that
 * inserter, so configuration must happen first. Each token's text is converted from its own format
 * to text only, then printed through the context's output text format.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.TextWrapUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class WrappingTextTokenRenderer extends TextTokenRenderer
{
    public static final String PROP_NAME_WRAP_CHARACTERS = "wrap_characters";


    private static final String getTextOnly(String text, TextFormat inputFormat ) {
        return getFormattedText( inputFormat, TextFormat.TEXT_ONLY, text );
    }



    /**
     * Built in setConfiguration and used from every render call; volatile so the rendering thread
     * sees the configured instance.
     */
    private volatile TextWrapUtil.ZeroWidthSpaceInserter zwspInserter;


    @Override
    public void setConfiguration( Configuration config )
    {
        super.setConfiguration( config );

        this.zwspInserter = TextWrapUtil.createNonSpaceWrapInserter(
                SimpleProperties.loadString( config, PROP_NAME_WRAP_CHARACTERS ), null );
    }


    @Override
    protected final void renderText( TextToken textToken, TokenContext tokenContext, PrintWriter out )
    {
        // Formatting attributes of the token are not preserved; only the
        // wrapped plain text is printed.
        //
        printWrappedText( textToken, tokenContext, out );
    }


    private final void printWrappedText( TextToken textToken, TokenContext tokenContext, PrintWriter out )
    {
        String text = textToken.getText();
        // Null or empty text prints nothing, and the inserter is never called.
        if ( StringUtils.isEmpty( text ) ) return;

        // Formatting is stripped before zero-width spaces are inserted.
        //
        String textOnly = getTextOnly( text, textToken.getFormat() );

        // The writer returned by applyOutputTextFormat receives the text, so the context's output
        // format is applied to the wrapped result.
        IOUtil.runIOOperationSafe( () ->
        	this.zwspInserter.printWithZeroWidthSpacesInserted(
        			tokenContext.applyOutputTextFormat( out ), textOnly
        	)
        );
    }
}
