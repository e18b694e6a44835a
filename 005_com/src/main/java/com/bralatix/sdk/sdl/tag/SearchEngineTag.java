package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

import org.apache.commons.lang3.StringUtils;

public class SearchEngineTag extends BooleanScopeTag {
	public SearchEngineTag(Configuration config) {
		super(config);
	}


	private static final String ATTR_ENGINE_NAME = "name";
	private static final String VAR_CURRENT_SEARCH_ENGINE = "current.SearchEngine";
	private static final String VAR_CURRENT_SEARCH_ENGINE_NAME = "searchengine.name";

	/**
	 * See if an engine name has been passed as a named property, else
	 * see if one is in the current search engine scope variable by
	 * encapsulating all of these rules.
	 * 
	 * @param scope
	 * @param props
	 * @param name
	 * @return
	 */
	public static final SearchEngine<?, ?> getNamedOrCurrentSearchEngine(Scope scope, GetProperty props,
			String name) {
		// allow engine name to be overridden by passing in the name when we call .sdl
		String engineName = SimpleProperties.loadString(props, name, "");
		if (!StringUtils.isBlank(engineName)) {
			return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
		} else {
			SearchEngine<?, ?> engine = getCurrentSearchEngine(scope);
			if (engine != null) {
				return engine;
			}
		}
		return null;
	}

	public static final SearchEngine<?, ?> getCurrentSearchEngine(Scope scope) {
		return (SearchEngine<?, ?>) scope.getVariable(VAR_CURRENT_SEARCH_ENGINE,SearchEngine.class);
	}

	public static final void setCurrentSearchEngine(Scope scope, SearchEngine<?, ?> engine) {
		scope.setVariable(VAR_CURRENT_SEARCH_ENGINE,engine);
		scope.setVariable(VAR_CURRENT_SEARCH_ENGINE_NAME,engine.getName());
	}

	@Override
	public final boolean isTrue(Scope scope) {
		SearchEngine<?, ?> engine = getEngine(scope);
		if (engine == null) {
			return false;
		}
		setCurrentSearchEngine(scope, engine);
		return true;
	}

	/**
	 * Get the engine named in our configuration, else by our name attribute
	 * @param scope
	 * @return
	 */
	protected SearchEngine<?, ?> getEngine(Scope scope) {
	    // check engine name first, then fall back to our name attribute
	    String engineName = SimpleProperties.loadString(getConfiguration(), "engine", null);
	    if (engineName == null) {
	        engineName = getAttributeValue(ATTR_ENGINE_NAME, scope, null);
	    }

	    // no engine name? we can't give you back an engine!
	    if (engineName != null) {
	        return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
	    }
	    
	    return null;
	}

}
