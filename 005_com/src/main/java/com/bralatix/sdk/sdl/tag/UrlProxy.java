/*
 * Builds a Proxy from a proxy ID carried in a URL parameter, but only once a search engine is
 * available. getProxy first resolves the engine. The "engine" tag attribute, or the original URL's
 * "engine" parameter when the attribute is absent, is looked up in the server's search factory;
 * when found, it is stored as the scope's current search engine. Otherwise the scope's current
 * SearchEngine is used. With no engine at all, no proxy is made. The proxy ID comes from the URL
 * parameter named by the "param" attribute, "proxyid" by default.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.query.tag.ProxyTag;
import com.bralatix.search.shared.tag.SearchEngineTag;

public final class UrlProxy extends ProxyTag
{
    public UrlProxy(Configuration config)
    {
        super(config);
    }

    private static final String ATTR_ENGINE_NAME = "engine";
    private static final String ATTR_NAME_PARAM = "param";

    @Override
    protected final Proxy getProxy(Scope scope)
    {
        final SearchEngine<?,?> engine = getOrSetEngine(scope);
        if (engine == null)
            return null;
        // The attribute names the parameter, not the ID itself. For example, param="pid" reads the
        // value of pid from the current URL, not from the original URL.
        String url_param_name = getAttributeValue(ATTR_NAME_PARAM, scope, "proxyid");
        String proxyId = scope.getContext().getUrl().getParameter(url_param_name);
        try
        {
            // An ID that fromProxyId rejects with IllegalArgumentException is logged as a warning
            // and yields null, so the tag gets no proxy rather than an error.
            return Proxy.fromProxyId(scope.getContext(), proxyId);
        }
        catch (IllegalArgumentException iae)
        {
            Debug.logWarning(Debug.extsearch, iae, "Unable to make a proxy for the proxy ID " + proxyId);
            return null;
        }
    }

    private final SearchEngine<?, ?> getOrSetEngine(Scope scope)
    {
        // An engine named by the attribute or the original URL takes precedence. The scope's
        // existing engine is used only when no name is given or the factory has no engine by that
        // name.
        final SearchEngine<?,?> engine = setEngineFromEngineAttribute(scope);
        if (engine == null)
            return scope.getCurrent(SearchEngine.class);
        else
            return engine;
    }

    /**
     * Sets the search engine from tag's #ATTR_ENGINE_NAME attribute
     * or engine in the context's URL, and returns that search engine 
     * to the caller if the set is successful.
     *
     * @param scope
     * @return engine set by this method, or null if no engine found
     */
    private final SearchEngine<?, ?> setEngineFromEngineAttribute(Scope scope)
    {
        // The original URL's "engine" parameter is only the default, so an explicit attribute on
        // the tag overrides it.
        final String name = getAttributeValue(
                UrlProxy.ATTR_ENGINE_NAME,
                scope,
                scope.getContext().getOriginalUrl().getParameter("engine")
        );
        if (name == null)
            return null;
        final SearchEngine<?,?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(name);
        if (engine == null)
            return null;
        // Publishes the found engine to the scope as its current search engine before returning
        // it.
        SearchEngineTag.setCurrentSearchEngine(scope, engine);
        return engine;
    }
}
