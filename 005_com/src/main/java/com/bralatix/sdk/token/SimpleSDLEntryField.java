package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Simple {@link EntryField} implementation that uses the SDL template in
 * property {@code sdl.value} to determine the value of the field on a given
 * {@link Entry}.
 * <p>
 * The following additional configuration parameters are supported:
 * <dl>
 * <dt>sdl.canonical_filter_search_term_value</dt>
 * <dd>The SDL template used to determine the canonical filter search term
 * value.</dd>
 * <dt>sdl.filter_search_term_display_value</dt>
 * <dd>The SDL template used to determine the filter search term display
 * value.</dd>
 * <dt>supports_multiple_values</dt>
 * <dd>{@code true} if the field may have multiple values; otherwise,
 * {@code false} (the default).</dd>
 * </dl>
 **/
public class SimpleSDLEntryField extends AbstractSDLEntryField
{

    // ----------------------------------------------------------------------
    // CONSTANTS

    private static final String PROP_NAMESPACE_SDL = "sdl";

    /**
     * These names are looked up inside the "sdl" namespace, so the value template is read from
     * "sdl.value".
     */
    private static final String PROP_NAME_TEMPLATE_VALUE = "value";
    private static final String PROP_NAME_TEMPLATE_CANONICAL_FILTER_SEARCH_TERM_VALUE =
            "canonical_filter_search_term_value";
    private static final String PROP_NAME_TEMPLATE_FILTER_SEARCH_TERM_DISPLAY_VALUE =
            "filter_search_term_display_value";

    // ----------------------------------------------------------------------

    public SimpleSDLEntryField()
    {
    }

    // ----------------------------------------------------------------------
    // Configuration

    @Override
    public final boolean validateConfiguration( final Configuration config,
            final PrintWriter errorStream )
    {
        final Configuration sdlProps =
                config.getNamespace( PROP_NAMESPACE_SDL );
        // requireNonEmptyProperty returning true leads straight to returning true, and
        // validateConfigurationCustom runs only when it returns false.
        if( requireNonEmptyProperty( PROP_NAME_TEMPLATE_VALUE, sdlProps,
                errorStream ) )
        {
            return true;
        }
        else
        {
            return validateConfigurationCustom( config, errorStream );
        }
    }

    /**
     * Performs any configuration validation beyond that implemented for
     * this class.
     */
    protected boolean validateConfigurationCustom( final Configuration config,
            final PrintWriter errorStream )
    {
        // Returning false here is what a false result from requireNonEmptyProperty flows into when
        // no subclass overrides this method.
        return false;
    }

    // ----------------------------------------------------------------------

    protected final Configuration sdlProperties()
    {
        return getConfiguration().getNamespace( PROP_NAMESPACE_SDL );
    }

    // ----------------------------------------------------------------------

    @Override
    protected final String getValueTemplate( final Entry entry )
    {
        // This reads the fully qualified "sdl.value" key from the whole configuration, while the
        // two filter templates below read short keys from the sdl namespace; both forms name
        // properties under "sdl.".
        return getConfiguration().getProperty(
                SimplePropertyNameMapper.ns( PROP_NAMESPACE_SDL, PROP_NAME_TEMPLATE_VALUE ) );
    }

    /**
     * Empty hook; subclasses may add variables to the scope before the value template runs.
     */
    @Override
    protected void modifyScopeForGetValue( final Scope scope )
    {
    }

    @Override
    protected final String getCanonicalFilterSearchTermValueTemplate(
            final Context context )
    {
        return sdlProperties().getProperty(
                PROP_NAME_TEMPLATE_CANONICAL_FILTER_SEARCH_TERM_VALUE );
    }

    @Override
    protected void modifyScopeForGetCanonicalFilterSearchTermValue(
            final Scope scope )
    {
    }

    @Override
    protected final String getFilterSearchTermDisplayValueTemplate(
            final Context context )
    {
        return sdlProperties().getProperty(
                PROP_NAME_TEMPLATE_FILTER_SEARCH_TERM_DISPLAY_VALUE );
    }

    @Override
    protected void modifyScopeForGetFilterSearchTermDisplayValue(
            final Scope scope )
    {
    }

    @Override
    public boolean supportsMultipleValues()
    {
        // When the property is absent the field is single-valued.
        return SimpleProperties.loadBoolean( getConfiguration(),
            "supports_multiple_values", false );
    }

}
// end of SimpleSDLEntryField
