package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.TokenRenderer;

public final class TokenConfigProvider implements ConfigProvider {


	/**
	 * Gets the configuration of the current token renderer, or null if there is none.
	 *
	 * @see com.bralatix.sdk.props.tag.ConfigProvider#getConfig(com.bralatix.sdk.sdl.Tag,
	 *      com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final GetProperty getConfig(final Tag tag, final Scope scope)
	{

        // Outside a token rendering context there is no renderer, so no configuration is offered.
        final TokenRenderer renderer = scope.getCurrentTokenRenderer();
        if (renderer == null)
            return (null);

        return (renderer.getConfiguration());
	}
}
