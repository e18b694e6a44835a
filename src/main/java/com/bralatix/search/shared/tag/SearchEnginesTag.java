/*
 * Loops over the search engines from the server's search factory, making each one the current
 * engine in scope for the loop body. getSource turns the four boolean attributes, each false when
 * missing, into a RequiredStateSearchEngineFilter. When none is set, the factory collection is
 * returned as is. modifyScope sets the engine through SearchEngineTag, which also records a
 * SelectedSearchEngine and the searchengine.name variable.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Iterates over all search engines. The boolean attributes "configured", "enabled",
 * "licensed" and "available" can be set to include only search engines in that state.
 * 
 */
public class SearchEnginesTag extends SimpleAbstractForeach<SearchEngine>
{
    private static final String ATTR_REQUIRE_CONFIGURED = "configured";
    private static final String ATTR_REQUIRE_ENABLED = "enabled";
    private static final String ATTR_REQUIRE_LICENSED = "licensed";
    private static final String ATTR_REQUIRE_AVAILBLE = "available";

    public SearchEnginesTag(Configuration config)
    {
        super(config);
    }

    @Override
    public final Iterable<SearchEngine> getSource(Scope scope)
    {
        Collection<SearchEngine> allEngines = getAllSearchEngines();
        
        Predicate<? super SearchEngine> filter = getFilter(scope);
        if (filter == null)
        {
            return allEngines;
        }
        // The lambda Iterable filters lazily, streaming the captured collection afresh each time
        // iterator() is called.
        return () -> allEngines.stream().filter(filter).iterator();
    }

    @Override
    protected final void modifyScope(Scope scope, SearchEngine engine, int index)
    {
        SearchEngineTag.setCurrentSearchEngine(scope, engine);
    }

    @Override
    protected void setCurrentObject(Scope scope, SearchEngine current)
    {
        // Sets only the SearchEngine current object; modifyScope also sets the selected engine and
        // the name variable.
        scope.setCurrent(SearchEngine.class, current);
    }

    private final Collection<SearchEngine> getAllSearchEngines()
    {
        return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines();
    }

    protected Predicate<SearchEngine> getFilter(Scope scope)
    {
        return RequiredStateSearchEngineFilter.createInstance(
                NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_CONFIGURED, scope, null), false),
                NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ENABLED, scope, null), false),
                NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_LICENSED, scope, null), false),
                NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_AVAILBLE, scope, null), false));
    }

    public static final class RequiredStateSearchEngineFilter implements Predicate<SearchEngine>
    {
        private final boolean requireConfigured;
        private final boolean requireEnabled;
        private final boolean requireLicensed;
        private final boolean requireAvailable;

        public static final RequiredStateSearchEngineFilter createInstance(boolean requireConfigured, boolean requireEnabled, boolean requireLicensed, boolean requireAvailable)
        {
            // A null return means no filtering, which getSource uses to hand back the unfiltered
            // collection.
            if (!requireConfigured && !requireEnabled && !requireLicensed && !requireAvailable)
            {
                return null;
            }
            return new RequiredStateSearchEngineFilter(requireConfigured, requireEnabled, requireLicensed, requireAvailable);
        }
        
        public RequiredStateSearchEngineFilter(boolean requireConfigured, boolean requireEnabled, boolean requireLicensed, boolean requireAvailable)
        {
            this.requireConfigured = requireConfigured;
            this.requireEnabled = requireEnabled;
            this.requireLicensed = requireLicensed;
            this.requireAvailable = requireAvailable;
        }

        @Override
        public final boolean test(SearchEngine engine)
        {
            // Checks run in order (configured, enabled, licensed, available), and the first
            // required state the engine lacks rejects it. For example, with only requireLicensed
            // set, an unconfigured but licensed engine passes.
            if (requireConfigured && !engine.checkConfiguredQ())
            {
                return false;
            }
            if (requireEnabled && !engine.hasBeenMarkedEnabled())
            {
                return false;
            }
            if (requireLicensed && !engine.isLicensed())
            {
                return false;
            }
            if (requireAvailable && !engine.isAvailable())
            {
                return false;
            }
            return true;
        }
    }
}
