package com.bralatix.sdk.token;

import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * A {@code TokenRenderer} implementation that can display either text or markup.
 */
public class TextTokenRenderer extends TokenRenderer
{

    /**
     * Returns the value of {@code text} that has been transformed from its
     * specified {@code inputFormat} to the {@code outputFormat} in which it is
     * displayed. Returns the empty string if {@code text} is {@code null}.
     */
    public static final String getFormattedText( final TextFormat inputFormat,
            final TextFormat outputFormat, final String text )
    {
        // Null text returns "" before the formats are checked, so null formats are allowed in that
        // case.
        if( text == null )
        {
            return "";
        }

        Objects.requireNonNull( inputFormat, "input format" );
        Objects.requireNonNull( outputFormat, "output format" );

        // The switch expressions cover every constant, so adding a TextFormat value stops this
        // method from compiling until it is handled.
        return switch( outputFormat )
        {
            case TEXT_ONLY -> switch( inputFormat )
            {
                case TEXT_ONLY -> text;
                // Text already escaped for HTML is unescaped when plain text is the output.
                case TEXT_ONLY_FOR_HTML ->
                    StringEscapeUtils.unescapeHtml4( text );
                case HTML -> Transformer.htmlToTextOnly().transform( text );
            };
            case TEXT_ONLY_FOR_HTML -> switch( inputFormat )
            {
                case TEXT_ONLY -> HtmlUtil.getLiteralTextWithLineBreaks( text );
                case TEXT_ONLY_FOR_HTML -> text;
                case HTML -> Transformer.htmlToTextOnlyForHtml()
                        .transform( text );
            };
            case HTML -> switch( inputFormat )
            {
                case TEXT_ONLY -> HtmlUtil.getLiteralTextWithLineBreaks( text );
                // Both forms are already valid HTML, so they pass through unchanged.
                case TEXT_ONLY_FOR_HTML, HTML -> text;
            };
        };
    }

    /**
     * Writes the contents of {@code text} to {@code out} that has been
     * transformed from its specified {@code inputFormat} to the
     * {@code outputFormat} in which it is displayed. Nothing is written if
     * {@code text} is empty; I/O failures are logged.
     *
     */
    public static final void renderText( final Appendable out,
            final TextFormat inputFormat, final TextFormat outputFormat,
            final String text )
    {
        // Empty text returns before the null checks, as in getFormattedText.
        if( StringUtils.isEmpty( text ) )
        {
            return;
        }

        Objects.requireNonNull( inputFormat, "input format" );
        Objects.requireNonNull( outputFormat, "output format" );

        try
        {
            // Unlike getFormattedText, the default branches let an unknown format silently write
            // nothing.
            switch( outputFormat )
            {
                case TEXT_ONLY:
                    switch( inputFormat )
                    {
                        case TEXT_ONLY:
                            out.append( text );
                            break;

                        case TEXT_ONLY_FOR_HTML:
                            out.append(
                                    StringEscapeUtils.unescapeHtml4( text ) );
                            break;

                        case HTML:
                            Transformer.htmlToTextOnly().transform( text, out );
                            break;

                        default:
                            break;

                    }
                    break;

                case TEXT_ONLY_FOR_HTML:
                    switch( inputFormat )
                    {
                        case TEXT_ONLY:
                            HtmlUtil.printLiteralTextWithLineBreaks( out, text );
                            break;

                        case TEXT_ONLY_FOR_HTML:
                            out.append( text );
                            break;

                        case HTML:
                            Transformer.htmlToTextOnlyForHtml()
                                    .transform( text, out );
                            break;

                        default:
                            break;
                    }

                    break;

                case HTML:
                    switch( inputFormat )
                    {
                        case TEXT_ONLY:
                            HtmlUtil.printLiteralTextWithLineBreaks( out, text );
                            break;

                        case TEXT_ONLY_FOR_HTML:
                        case HTML:
                            out.append( text );
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;

            }
        }
        catch( IOException e )
        {
            // Only the first 60 characters of the text go into the log message.
            Debug.logWarning( Debug.render, e,
                    "Failed to render text " + SnippetUtil.truncate( text, 60 ) );
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Writes the contents of the token's {@linkplain TextToken#getText() text}
     * to the specified output in a manner that results in the text being
     * displayed with the correct rendering (i.e. plain text, markup, etc.).
     */
    @Override
    public final void render( final Token token,
            final TokenContext tokenContext, final PrintWriter out )
    {
        if( token instanceof TextToken textToken )
        {
            // Markup is printed raw, bypassing the format conversion that plain text gets.
            if( textToken.isMarkup() )
            {
                renderMarkup( textToken, tokenContext, out );
            }
            else
            {
                renderText( textToken, tokenContext, out );
            }
        }
        else
        {
            logUnsupportedTokenTypeWarning( token, tokenContext,
                    TextToken.class );
        }
    }

    /**
     * Returns {@code true} if the {@code token} is not a {@link TextToken} or
     * its {@linkplain TextToken#getText() text} is
     * {@linkplain StringUtils#isEmpty(CharSequence) empty}.
     */
    @Override
    public final boolean isEmpty( final Token token,
            final TokenContext tokenContext )
    {
        if( token instanceof TextToken textToken )
        {
            // isEmpty uses isEmpty rather than isBlank, so whitespace-only text is not empty here,
            // unlike StaticTextRenderer.
            return StringUtils.isEmpty( textToken.getText() );
        }
        else
        {
            return true;
        }
    }

    /**
     * Writes the contents of the token's {@linkplain TextToken#getText() text}
     * to the specified output after converting it from the token's format to
     * the context's {@linkplain TokenContext#getOutputTextFormat() output
     * text format}.
     */
    protected void renderText( final TextToken textToken,
            final TokenContext tokenContext, final PrintWriter out )
    {
        renderText( out, textToken.getFormat(),
                tokenContext.getOutputTextFormat(), textToken.getText() );
    }

    /**
     * Writes the contents of the token's {@linkplain TextToken#getText() text}
     * to the specified output as is.
     */
    protected void renderMarkup( final TextToken textToken,
            final TokenContext tokenContext, final PrintWriter out )
    {
        // Markup is written out as is.
        out.print( textToken.getText() );

    }

}
// end of TextTokenRenderer
