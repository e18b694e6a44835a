package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.query.tag.ProxyTag;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

/**
 * Proxy identified by a URL parameter.
 * 
 * @see ProxyTag
 */
public final class UrlProxy extends ProxyTag {
    public UrlProxy(Configuration config) {
        super(config);
    }


    /**
     * Name of the attribute holding the search engine name; when absent, the "engine" parameter of
     * the original URL is used instead.
     */
    private static final String ATTR_ENGINE_NAME = "engine";

    /** Name of the attribute containing the name of the URL parameter holding the proxy id. */
    private static final String ATTR_NAME_PARAM = "param";

    /** 
     * First, parse the engine name (provided by the tag attribute or the URL parameter)
     *   and store the resulting SelectedSearchEngine in the scope.
     * Second, if no engine could be resolved, look for the current SelectedSearchEngine
     *   in the scope.
     * 
     * @param tag tag evaluating this routine
     * @param scope running scope
     * @return SelectedSearchEngine or null
     */
    public final static SearchEngineTag.SelectedSearchEngine getOrSetSelectedEngine(final Tag tag, final Scope scope) {
        // An engine named by the tag or URL takes precedence and replaces whatever engine the
        // scope already holds.
        final SearchEngineTag.SelectedSearchEngine sse = setSelectedSearchEngine(tag, scope);
        if (sse==null) {
            return (scope.getCurrent(SearchEngineTag.SelectedSearchEngine.class));
        }
        return sse;
    }

    /**
     * Parse the engine name (provided by the caller or URL parameters), create and store the selected
     *  search engine object so that later calls can get it directly.
     * 
     * @param tag caller
     * @param scope running scope
     * @return SelectedSearchEngine instance or null
     */
    public final static SearchEngineTag.SelectedSearchEngine setSelectedSearchEngine(final Tag tag, final Scope scope) {
        // Reads the original URL, not the current one, so the engine named when the request first
        // arrived still applies.
        final String name = tag.getAttributeValue(ATTR_ENGINE_NAME, scope, scope.getContext().getOriginalUrl().getParameter("engine"));
        if (name==null) return (null);

        // An unknown engine name yields null here, which callers treat the same as no name at all.
        final SearchEngine engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(name);
        if (engine==null) return (null);

        final SearchEngineTag.SelectedSearchEngine sse = new SearchEngineTag.SelectedSearchEngine(engine, true);

        SearchEngineTag.setCurrentSelectedSearchEngine(scope, sse);

        return sse;
    }

    @Override
    protected final Proxy getProxy(final Scope scope) {
        // Defaults to the "proxyid" URL parameter when the tag names no parameter.
        final String param = getAttributeValue(ATTR_NAME_PARAM, scope, "proxyid");
        // Unlike the engine name, the proxy id comes from the current URL rather than the original
        // one.
        final String proxyId = scope.getContext().getUrl().getParameter(param);
        if (proxyId==null) return (null);

        // Resolving the engine also stores it in the scope, so later tags see the same selection.
        final SearchEngineTag.SelectedSearchEngine selectedEngine = getOrSetSelectedEngine(this, scope);
        if (selectedEngine==null) {
            logMissingObjectWarning(scope, new MissingObjectException("Failed to retrieve or resolve a SearchEngineTag.SelectedSearchEngine."));
            return (null);
        }

        if (selectedEngine.getEngine()==null) {
            logMissingObjectWarning(scope, new MissingObjectException("SearchEngineTag.SelectedSearchEngine had no SearchEngine."));
            return (null);
        }

        // Any failure while loading the proxy is logged with its id and engine, and the tag yields
        // no proxy instead of failing the page.
        try {
            return (Proxy.fromProxyId(scope.getContext(), proxyId));
        } catch (Exception e) {
            logUnexpectedProxyRetrievalError(e, "ID " + proxyId + " / " + selectedEngine.getEngine());
            return (null);
        }
    }
}
