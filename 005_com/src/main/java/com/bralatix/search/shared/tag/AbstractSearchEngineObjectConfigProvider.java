package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Resolves the engine from the configprovider namespace or the current scope, and gives no config
 * when neither gives an engine.
 */
public abstract class AbstractSearchEngineObjectConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(final Tag tag, final Scope scope) {

        // find the search engine -- the engine should be given as argument on
        // the ConfigProvider tag
        // or as current scope object.

        final SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(
            scope,
            tag.getConfiguration().getNamespace("configprovider"),
            AbstractDocumentTag.PROP_NAME_ENGINE_NAME);

        if (engine == null) {
            return null;
        }

        return getConfig(scope, engine);
    }

    protected abstract GetProperty getConfig(Scope scope, final SearchEngine<?, ?> engine);

}
