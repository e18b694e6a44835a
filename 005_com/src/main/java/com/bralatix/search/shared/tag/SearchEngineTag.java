/*
 * Chooses a search engine for a page scope and publishes it as the current one. The choice tries a
 * configured property name, then a tag attribute, then the selection already in scope, then the
 * user's preferred engine; flags switch the last two steps on. Engine names are resolved through
 * the server search factory. setCurrentSelectedSearchEngine stores the wrapper, the bare engine
 * and the "searchengine.name" variable together, so lookups of either type agree. isTrue publishes
 * only when an engine was actually found.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag that sets the current search engine, chosen by configuration, by tag
 * attribute or from the current scope. If no such search engine exists, this
 * tag will return false without setting the current object.
 */
public class SearchEngineTag
    extends BooleanScopeTag
{
    /**
     * Pairs an engine, which may be null, with whether it was picked by explicit name rather than
     * taken from scope or from user preferences.
     */
    public static final class SelectedSearchEngine
    {
        private final SearchEngine<?, ?> engine;
        private final boolean specificallyRequested;

        public SelectedSearchEngine(
            final SearchEngine<?, ?> engine,
            final boolean specificallyRequested )
        {
            this.engine = engine;
            this.specificallyRequested = specificallyRequested;
        }

        public final SearchEngine<?, ?> getEngine()
        {
            return engine;
        }

        public final boolean wasSpecificallyRequested()
        {
            return specificallyRequested;
        }
    }

    /**
     * Name of the tag attribute that holds the name of the search engine.
     */
    private static final String ATTR_ENGINE_NAME = "name";

    private static final String VAR_CURRENT_SEARCH_ENGINE_NAME = "searchengine.name";

    /**
     * A non-blank value under propName resolves a named engine flagged as requested. Otherwise the
     * SelectedSearchEngine already in scope is returned unchanged, keeping its own flag. The
     * result is null when neither exists.
     */
    public static final SelectedSearchEngine getNamedOrCurrentSelectedSearchEngine(
        Scope scope,
        GetProperty props,
        String propName )
    {
        String engineName = SimpleProperties.loadString( props, propName );
        if ( StringUtils.isNotBlank( engineName ) )
        {
            return new SelectedSearchEngine(
                ServerConfiguration.getInstance().getSearchFactory().getSearchEngine( engineName ),
                true );
        }
        SelectedSearchEngine fromScope = scope.getCurrent( SelectedSearchEngine.class );
        if ( fromScope != null )
            return fromScope;

        return null;
    }

    /**
     * Unwraps the selection and gives null when no selection exists at all.
     */
    public static final SearchEngine<?, ?> getNamedOrCurrentSearchEngine(
        Scope scope,
        GetProperty props,
        String propName )
    {
        SelectedSearchEngine selectedEngine =
            getNamedOrCurrentSelectedSearchEngine(
                scope, props, propName );

        if ( selectedEngine == null )
        {
            return null;
        }

        return selectedEngine.getEngine();
    }

    /**
     * Unlike the lookup above, this never returns null. When every step is skipped, it wraps a
     * null engine flagged false. For example, with a blank configuration property and attribute
     * name="x", it resolves "x" flagged true, even if useCurrent is set.
     */
    public static final SelectedSearchEngine getSelectedSearchEngine(
        Tag tag,
        Scope scope,
        String configPropName,
        String attrName,
        boolean useCurrent,
        boolean usePreferred )
    {
        String engineName =
            tag.getConfiguration().getProperty( configPropName );
        if ( StringUtils.isNotBlank( engineName ) )
        {
            return new SelectedSearchEngine(
                ServerConfiguration.getInstance().getSearchFactory().getSearchEngine( engineName ),
                true );
        }

        engineName = tag.getAttributeValue( attrName, scope );
        if ( StringUtils.isNotBlank( engineName ) )
        {
            return new SelectedSearchEngine(
                ServerConfiguration.getInstance().getSearchFactory().getSearchEngine( engineName ),
                true );
        }

        // The scope's earlier selection is reused as is, so an inherited preferred engine stays
        // flagged false.
        if ( useCurrent )
        {
            SelectedSearchEngine fromScope = scope.getCurrent( SelectedSearchEngine.class );
            if ( fromScope != null )
                return fromScope;
        }

        if ( usePreferred )
        {
            return new SelectedSearchEngine(
                scope.getContext().getUser().getUserPreferences( scope.getContext() ).getSearchEngine(),
                false );
        }

        return new SelectedSearchEngine( null, false );
    }

    /**
     * Method to set the current search engine for the page.
     *
     * @param scope the current page scope
     * @param selectedEngine Selected engine
     * @see #getSelectedSearchEngine(Tag, Scope, String, String, boolean, boolean)
     */
    public static final void setCurrentSelectedSearchEngine(
        Scope scope,
        SearchEngineTag.SelectedSearchEngine selectedEngine )
    {
        // Both current objects are set on every call, so a null engine clears the SearchEngine
        // current. The name variable is written only for a non-null engine. selectedEngine itself
        // must not be null.
        scope.setCurrent( SearchEngineTag.SelectedSearchEngine.class, selectedEngine );

        SearchEngine<?, ?> engine = selectedEngine.getEngine();

        scope.setCurrent( SearchEngine.class, engine );

        if ( engine != null )
        {
            scope.setVariable( VAR_CURRENT_SEARCH_ENGINE_NAME, engine.getName() );
        }
    }

    public static final void setCurrentSearchEngine( Scope scope, SearchEngine<?, ?> engine )
    {
        setCurrentSelectedSearchEngine( scope, new SelectedSearchEngine( engine, true ) );
    }

    @Override
    public final boolean isTrue( Scope scope )
    {
        SelectedSearchEngine selectedEngine = getSelectedEngine( scope );

        // Leaves the scope untouched on failure, so an enclosing current engine remains in effect.
        if ( selectedEngine.getEngine() == null )
            return false;

        setCurrentSelectedSearchEngine( scope, selectedEngine );

        return true;
    }

    /**
     * Reads configuration property "engine", then the "name" attribute, then the scope's
     * selection; user preferences are not consulted. Subclasses can override this to change the
     * sources.
     */
    protected SelectedSearchEngine getSelectedEngine( Scope scope )
    {
        return getSelectedSearchEngine(
            this,
            scope,
            "engine",
            ATTR_ENGINE_NAME,
            true,
            false );
    }
}
