package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * Selects a {@link SearchEngine} and makes it the current one in scope,
 * setting the "searchengine.name" variable to its name.
 * 
 */
public class SearchEngineTag extends BooleanScopeTag
{
    /**
     * Utility class representing a selected search engine along with a
     * field indicating whether that engine was explicitly requested or
     * simply selected by default.
     * 
     */
    public static final class SelectedSearchEngine
    {
        private final SearchEngine engine;
        /**
         * True when the engine came from an explicit name; false when it is the user's preferred
         * engine or no engine was found.
         */
        private final boolean specificallyRequested;

        public SelectedSearchEngine(SearchEngine engine, boolean specificallyRequested)
        {
            this.engine = engine;
            this.specificallyRequested = specificallyRequested;
        }

        public final SearchEngine getEngine()
        {
            return engine;
        }

        public final boolean wasSpecificallyRequested()
        {
            return specificallyRequested;
        }
    }

    private static final String ATTR_ENGINE_NAME = "name";
    private static final String VAR_CURRENT_SEARCH_ENGINE_NAME = "searchengine.name";

    /**
     * Gets the search engine named by the given property, or the engine of the
     * current {@link SelectedSearchEngine} in scope if the property is not set.
     * 
     * @param scope the scope to get the current engine from
     * @param props the properties to read the engine name from
     * @param engineNameAttr the name of the property holding the engine name
     * @return the search engine named by the given property, or the engine of the
     * current {@link SelectedSearchEngine} if the property is not set, 
     * or <code>null</code> if the property is not set and there is no current
     * selected search engine.
     */
    public static final SearchEngine getNamedOrCurrentSearchEngine(Scope scope, GetProperty props, String engineNameAttr)
    {
    	SelectedSearchEngine current = getNamedOrCurrentSelectedSearchEngine(scope, props, engineNameAttr);
    	if (current == null)
    	{
    		return null;
    	}
    	return current.getEngine();
    }

    /**
     * Gets the search engine named by the given property, or the current
     * {@link SelectedSearchEngine} in scope if the property is not set.
     * 
     * @param scope the scope to get the current engine from
     * @param props the properties to read the engine name from
     * @param engineNameAttr the name of the property holding the engine name
     * @return the search engine named by the given property, or the current
     * {@link SelectedSearchEngine} if the property is not set, 
     * or <code>null</code> if the property is not set and there is no current
     * selected search engine.
     */
    public static final SelectedSearchEngine getNamedOrCurrentSelectedSearchEngine(Scope scope, GetProperty props, String engineNameAttr)
    {
        // A non-blank name always wins over the engine in scope and is marked as specifically
        // requested.
        String attrEngineName = SimpleProperties.loadString(props, engineNameAttr);
        if (StringUtils.isNotBlank(attrEngineName))
        {
            // The factory result is wrapped as is, so an unknown name can produce a selection
            // whose engine is null.
            return new SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(attrEngineName), true);
        }
        SelectedSearchEngine engine = scope.getCurrent(SelectedSearchEngine.class);
        if (engine != null)
        {
            return engine;
        }
        return null;
    }

    /**
     * Gets a {@link SelectedSearchEngine} based on: 
     * <ol>
     *     <li>the configuration property with the given name, if its value
     *         is not blank</li>
     *     <li>the attribute with the given name, if its value is not blank</li>
     *     <li>the current {@link SelectedSearchEngine} set in scope (if 
     *         <code>useCurrent</code> is <code>true</code> and one exists 
     *         in scope)</li>
     *     <li>the preferred search engine from the current user's
     *         preferences (if <code>usePreferred</code> is <code>true</code>)</li>
     * </ol>
     * <p>If none of the above result in an engine, this method will return
     * a {@link SelectedSearchEngine} with an engine of <code>null</code>.</p>
     * @param tag the tag to get the attribute and configuration from
     * @param scope the scope to search for the current engine and get the user
     *              from
     * @param settingName the name of the configuration property to look up
     * @param attrName the name of the attribute to look up
     * @param useCurrent if <code>true</code>, should get the current engine from the
     *              current {@link SelectedSearchEngine} in scope if no engine was 
     *              found in settings or attributes.
     * @param usePreferred if <code>true</code>, should get the preferred engine from
     *              current user's preferences if no engine was found in 
     *              settings, in attributes, or in the current {@link SelectedSearchEngine}.
     * @return a {@link SelectedSearchEngine} based on the rules in the description above.
     */
    public static final SelectedSearchEngine getSelectedSearchEngine(Tag tag, Scope scope, String settingName,
            String attrName, boolean useCurrent, boolean usePreferred)
    {
        // Lookup order: configuration property, then attribute, then the engine in scope, then the
        // user's preference. The first match wins.
        Configuration config = tag.getConfiguration();

        // Check the config:
        String engineName = config.getProperty(settingName);
        if (StringUtils.isNotBlank(engineName))
        {
            return new SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName), true);
        }

        // Check the attribute:
        engineName = tag.getAttributeValue(attrName, scope);
        if (StringUtils.isNotBlank(engineName))
        {
            return new SelectedSearchEngine(ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName), true);
        }

        // If we are to use the current one in scope, check for it
        if (useCurrent)
        {
            SelectedSearchEngine engine = scope.getCurrent(SelectedSearchEngine.class);
            if (engine != null)
            {
                return engine;
            }
        }

        if (usePreferred)
        {
            // Even when usePreferred is set, the engine may be null if the user has no preference.
            return new SelectedSearchEngine(scope.getContext().getUser().getUserPreferences(scope.getContext()).getSearchEngine(), false);
        }

        // The result is never null; callers test getEngine() instead.
        return new SelectedSearchEngine(null, false);
    }

    public static final void setCurrentSelectedSearchEngine(Scope scope, SelectedSearchEngine engine)
    {
        // The SearchEngine and SelectedSearchEngine set in scope are kept together so both lookups
        // see the same engine.
        scope.setCurrent(SelectedSearchEngine.class, engine);
        SearchEngine realEngine = engine.getEngine();
        scope.setCurrent(SearchEngine.class, realEngine);
        // With a null engine, "searchengine.name" is left as it was instead of being cleared.
        if (realEngine != null)
        {
            scope.setVariable(VAR_CURRENT_SEARCH_ENGINE_NAME, realEngine.getName());
        }
    }

    public static final void setCurrentSearchEngine(Scope scope, SearchEngine engine)
    {
        // Setting an engine directly always counts as specifically requested.
        setCurrentSelectedSearchEngine(scope, new SelectedSearchEngine(engine, true));
    }

    public SearchEngineTag(Configuration config)
    {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        SelectedSearchEngine engine = getSelectedEngine(scope);
        // The tag body runs only when an engine was found; the scope is left unchanged otherwise.
        if (engine.getEngine() == null)
        {
            return false;
        }

        setCurrentSelectedSearchEngine(scope, engine);

        return true;
    }

    protected SelectedSearchEngine getSelectedEngine(Scope scope)
    {
        // This reads the "engine" config property and the "name" attribute, falls back to the
        // engine in scope, and never uses the user's preference.
        return getSelectedSearchEngine(this, scope, "engine", ATTR_ENGINE_NAME, true, false);
    }
}
