package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * represents a plain SDL entry field with a configurable <em>value</em> template used to get the entry field value, and optional
 * templates for the canonical filter search term value and its display value.
 */
public class SimpleSDLEntryField extends AbstractSDLEntryField {

    /*
     * configuration property names
     */

    /**
     * SDL property namespace for SDL templates used
     */
    private static final String PROP_NAMESPACE_SDL = "sdl";

    /**
     * SDL template name to use to get the entry value.
     */
    private static final String PROP_NAME_TEMPLATE_VALUE = "value";

    /**
     * SDL template name to use to get the canonical text filter search term value.
     */
    private static final String PROP_NAME_TEMPLATE_CANONICAL_FILTER_SEARCH_TERM_VALUE = "canonical_filter_search_term_value";

    /**
     * SDL template name to use to get the display value.
     */
    private static final String PROP_NAME_TEMPLATE_FILTER_SEARCH_TERM_DISPLAY_VALUE = "filter_search_term_display_value";

    /*
     * other fields
     */

    /**
     * SDL template spec used to calculate the standard entry field value.
     */
    private final String sdlTemplate;

    /**
     * create a simple SDL entry field instance.
     * 
     * @param config configuration
     */
    public SimpleSDLEntryField(Configuration config) {
        // The superclass is built before the sdl namespace is read, since sdlProperties() goes
        // through getConfiguration().
        super(config);

        // validate the entry value template is ok
        this.sdlTemplate = getRequiredProperty(sdlProperties(), PROP_NAME_TEMPLATE_VALUE);
    }

    /**
     * get the underlying SDL configuration namespace
     * 
     * @return configuration namespace where the SDL template properties are configured
     */
    protected final Configuration sdlProperties() {
        return getConfiguration().getNamespace(PROP_NAMESPACE_SDL);
    }

    @Override
    protected final String getValueTemplate(Entry entry) {
        return this.sdlTemplate;
    }

    /**
     * The three scope hooks are empty by default so subclasses can add variables before each
     * template runs.
     */
    @Override
    protected void modifyScopeForGetValue(Scope scope) {
    }

    @Override
    protected final String getCanonicalFilterSearchTermValueTemplate(Context context) {
        return sdlProperties().getProperty(PROP_NAME_TEMPLATE_CANONICAL_FILTER_SEARCH_TERM_VALUE);
    }

    @Override
    protected void modifyScopeForGetCanonicalFilterSearchTermValue(Scope scope) {
    }

    @Override
    protected final String getFilterSearchTermDisplayValueTemplate(Context context) {
        return sdlProperties().getProperty(PROP_NAME_TEMPLATE_FILTER_SEARCH_TERM_DISPLAY_VALUE);
    }

    @Override
    protected void modifyScopeForGetFilterSearchTermDisplayValue(Scope scope) {
    }

    /**
     * this SDL entry field supports multiple values when the <code>supports_multiple_values</code> property is <code>true</code>.
     * 
     * @return <code>true</code> when this entry field supports multiple values; otherwise <code>false</code>.
     */
    @Override
    public boolean supportsMultipleValues() {
        // Read from configuration on every call, not cached like the value template.
        return SimpleProperties.loadBoolean(getConfiguration(), "supports_multiple_values");
    }
}
