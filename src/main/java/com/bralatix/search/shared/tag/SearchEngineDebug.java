/*
 * A boolean tag that is true when debug mode is active for the scope's current search engine.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchEngineDebug extends BooleanTag {

	/**
	 * Tries each source in turn: a null engine gives false. The URL property "extsearch-debug" or
	 * "<engine name>-debug" enables debug for any viewer. Otherwise, only server admins get the
	 * server setting namespaced under the engine name, defaulting to false. For example, an engine
	 * named docs turns debug on when the URL has docs-debug.
	 */
	public static final boolean isDebugModeActiveForView(
		final SearchEngine engine,
		final Context       context
	) {
		if (engine == null) {
			return false;
		}

		final CTractionUrl url = context.getOriginalUrl();

		if (
			url.hasProperty("extsearch-debug")
			|| url.hasProperty(engine.getName() + "-debug")
		) {
			return true;
		}

		if (
			context.getSecurityManager().checkServerAdminQ()
		) {
			return SimpleProperties.loadBoolean(
				context.getServer().getSettings(),
				SimplePropertyNameMapper.ns(engine.getName(),"debug"),
				false
			);
		}

		return false;
	}

	public SearchEngineDebug(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		if (
			SearchEngineDebug.isDebugModeActiveForView(
				scope.getCurrent(SearchEngine.class),
				scope.getContext()
			)
		) {
			return true;
		} else {
			return false;
		}
	}
}
