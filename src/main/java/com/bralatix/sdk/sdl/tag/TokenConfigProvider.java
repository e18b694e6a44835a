/*
 * Supplies a tag's configuration from the scope's current token renderer, without using the tag
 * itself.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.TokenRenderer;

public final class TokenConfigProvider implements ConfigProvider
{
	public final GetProperty getConfig(Tag tag, Scope scope)
	{
		TokenRenderer tr = scope.getCurrentTokenRenderer();

		// No current renderer yields null.
		if (tr == null)
		{
			return null;
		}
		else
		{
			return tr.getConfiguration();
		}
	}
}
