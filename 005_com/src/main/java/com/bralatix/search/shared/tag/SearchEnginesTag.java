package com.bralatix.search.shared.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Loops over every engine from the search factory, keeping only those that meet each required
 * state set to "true" in the attributes.
 */
public class SearchEnginesTag
    extends SimpleAbstractForeach<SearchEngine<?, ?>>
{
    /**
     * Tag attribute that indicates whether or not engines must be configured
     * for iteration, which may be set to "true".
     */
    private static final String ATTR_REQUIRE_CONFIGURED = "configured";

    /**
     * Tag attribute that indicates whether or not engines must be enabled
     * for iteration, which may be set to "true".
     */
    private final static String ATTR_REQUIRE_ENABLED = "enabled";

    /**
     * Tag attribute that indicates whether or not engines must be licensed
     * for iteration, which may be set to "true".
     */
    private final static String ATTR_REQUIRE_LICENSED = "licensed";

    /**
     * Tag attribute that indicates whether or not engines must be available
     * for iteration, which may be set to "true".
     */
    private final static String ATTR_REQUIRE_AVAILBLE = "available";

    @Override
    public final Iterable<SearchEngine<?, ?>> getSource( Scope scope )
    {
        Collection<SearchEngine<?, ?>> allEngines = getAllSearchEngines();

        Predicate<? super SearchEngine<?, ?>> filter = getFilter( scope );
        // With no required state, the factory collection is returned without filtering.
        if ( filter == null )
        {
            return allEngines;
        }

        // Returns a lambda so each iteration starts a new stream over the collection.
        return () -> allEngines.stream().filter( filter ).iterator();
    }

    @Override
    protected final void modifyScope( Scope scope,
        SearchEngine<?, ?> engine,
        int index )
    {
        // Sets the selection and the "searchengine.name" variable for each engine, marked as
        // specifically requested.
        SearchEngineTag.setCurrentSearchEngine( scope, engine );
    }

    /**
     * Stores a engine found by this tag into the scope as the current object
     * in the scope for when a child tag needs to inspect that engine.
     *
     * @param scope   the current page scope.
     * @param current the current engine object.
     */
    @Override
    protected void setCurrentObject( Scope scope, SearchEngine<?, ?> current )
    {
        scope.setCurrent( SearchEngine.class, current );
    }

    private final Collection<SearchEngine<?, ?>> getAllSearchEngines()
    {
        return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines();
    }

    protected Predicate<SearchEngine<?, ?>> getFilter( Scope scope )
    {
        return RequiredStateSearchEngineFilter.createInstance(
            NativeTypeConversion.stringToBoolean(
                getAttributeValue( ATTR_REQUIRE_CONFIGURED, scope, null ), false ),
            NativeTypeConversion.stringToBoolean(
                getAttributeValue( ATTR_REQUIRE_ENABLED, scope, null ), false ),
            NativeTypeConversion.stringToBoolean(
                getAttributeValue( ATTR_REQUIRE_LICENSED, scope, null ), false ),
            NativeTypeConversion.stringToBoolean(
                getAttributeValue( ATTR_REQUIRE_AVAILBLE, scope, null ), false ) );
    }

    public static final class RequiredStateSearchEngineFilter
        implements Predicate<SearchEngine<?, ?>>
    {
        private final boolean requireConfigured;

        private final boolean requireEnabled;

        private final boolean requireLicensed;

        private final boolean requireAvailable;

        public static final RequiredStateSearchEngineFilter createInstance(
            boolean requireConfigured,
            boolean requireEnabled,
            boolean requireLicensed,
            boolean requireAvailable )
        {
            // Returns null when no state is required, which callers take to mean no filtering.
            if ( !requireConfigured &&
                !requireEnabled &&
                !requireLicensed &&
                !requireAvailable )
                return null;
            else
                return new RequiredStateSearchEngineFilter(
                    requireConfigured,
                    requireEnabled,
                    requireLicensed,
                    requireAvailable );
        }

        public RequiredStateSearchEngineFilter(
            boolean requireConfigured,
            boolean requireEnabled,
            boolean requireLicensed,
            boolean requireAvailable )
        {
            this.requireConfigured = requireConfigured;
            this.requireEnabled = requireEnabled;
            this.requireLicensed = requireLicensed;
            this.requireAvailable = requireAvailable;
        }

        @Override
        public final boolean test( SearchEngine<?, ?> engine )
        {
            // Checks run in a fixed order and stop at the first required state the engine lacks.
            if ( requireConfigured &&
                !engine.checkConfiguredQ() )
            {
                return false;
            }

            if ( requireEnabled &&
                !engine.hasBeenMarkedEnabled() )
            {
                return false;
            }

            if ( requireLicensed &&
                !engine.isLicensed() )
            {
                return false;
            }

            if ( requireAvailable &&
                !engine.isAvailable() )
            {
                return false;
            }

            return true;
        }
    }
}
