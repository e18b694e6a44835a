package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>
 * Abstract base for configuration providers that are scoped to a
 * {@link SearchEngine}.
 * <p>
 * To configure this provider, use the {@code engine} property to specify which
 * SearchEngine is used. In the absence of this property, the SearchEngine that
 * is in scope forms the basis for the configuration.
 * </p>
 *
 * @see SearchEngine
 */
public abstract class AbstractSearchEngineObjectConfigProvider
		implements ConfigProvider
{
	@Override
	public final GetProperty getConfig(Tag tag, Scope scope)
	{
		// The engine name is read from the tag's configprovider namespace; without it the engine
		// in scope is used.
		SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, tag.getConfiguration().getNamespace("configprovider"), "engine");
		if (engine == null)
		{
			// No engine means no configuration, and the subclass is never called.
			return null;
		}
		return getConfig(scope, engine);
	}

	protected abstract GetProperty getConfig(Scope scope, SearchEngine engine);
}
