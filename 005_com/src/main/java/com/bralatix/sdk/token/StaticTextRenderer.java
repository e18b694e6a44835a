package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link TokenRenderer} implementation that prints configured static text.
 * <p>
 * <b>Configuration</b><br>
 * The default configuration for this renderer includes the following
 * properties in the selected namespace:
 * <dl>
 * <dt>{@code [field].text}</dt>
 * <dd>The text to display. This property is <b>required</b>, but may be
 * empty.</dd>
 * <dt>{@code [field].format}</dt>
 * <dd>The {@link TextFormat} of the configured text. Defaults to
 * {@link TextFormat#TEXT_ONLY}.</dd>
 * </dl>
 */
public final class StaticTextRenderer extends TokenRenderer
{

    // ----------------------------------------------------------------------
    // Constants

    private static final String PROP_NAME_TEXT = "text";
    /**
     * An unrecognised or missing format falls back to TEXT_ONLY and does not fail.
     */
    private static final String PROP_NAME_FORMAT = "format";

    // ----------------------------------------------------------------------
    // Variables

    // since this class is effectively read-only, volatile should be
    // sufficient for safe multithreaded access
    private volatile TextFormat format;

    // ----------------------------------------------------------------------
    // Constructors

    /**
     * Creates an empty, unconfigured instance of an
     * {@code StaticTextRenderer}.
     */
    public StaticTextRenderer()
    {
    }

    // ----------------------------------------------------------------------
    // Configuration

    @Override
    public final boolean validateConfiguration( final Configuration config,
            final PrintWriter errorStream )
    {
        // An empty text passes here; only a missing property fails.
        return requireProperty( PROP_NAME_TEXT, config, errorStream );
    }

    /**
     * Reads the format of the configured text from
     * {@link #PROP_NAME_FORMAT}, defaulting to {@link TextFormat#TEXT_ONLY}.
     */
    @Override
    public final void setConfiguration( final Configuration config )
    {
        super.setConfiguration( config );
        // The format is cached, but the text is read from the configuration on every render.
        this.format =
                ObjectsUtil.enumFromString( TextFormat.class, config.getProperty( PROP_NAME_FORMAT ),
                        TextFormat.TEXT_ONLY );
    }

    // ----------------------------------------------------------------------

    /**
     * Writes the configured text with the specified context's
     * {@linkplain TokenContext#getOutputTextFormat() output text format} to the
     * given output.
     */
    @Override
    public final void render( Token token, TokenContext tokenContext,
            PrintWriter out )
    {
        // Empty text writes nothing, since renderText returns early.
        TextTokenRenderer.renderText( out, this.format,
                tokenContext.getOutputTextFormat(), getConfiguredText() );
    }

    /**
     * Returns {@code true} if the configured text is
     * {@linkplain StringUtils#isBlank(CharSequence) blank}.
     *
     */
    @Override
    public final boolean isEmpty( Token token, TokenContext tokenContext )
    {
        // Whitespace-only text counts as empty here, although render would still write it.
        if( StringUtils.isBlank( getConfiguredText() ) )
            return true;
        else
            return false;
    }

    /**
     * The configured text to print is obtained with
     * {@code getConfiguration().getProperty(}{@link #PROP_NAME_TEXT}{@code )}.
     */
    private final String getConfiguredText()
    {
        return getConfiguration().getProperty( PROP_NAME_TEXT );
    }

}
// end of StaticTextRenderer
