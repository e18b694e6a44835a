package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provides the parameters of the context URL as configuration.
 *
 */
public final class UrlParamProvider implements ConfigProvider {

	@Override
	public final GetProperty getConfig(Tag t, Scope scope) {
		return scope.getContext().getUrl();
	}

}
