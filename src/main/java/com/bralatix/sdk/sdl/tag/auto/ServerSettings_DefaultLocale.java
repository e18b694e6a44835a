/*
 * Gives a locale tag the default locale from the server settings of the scope's context;
 * AbstractLocaleTag does the rest.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.tag.AbstractLocaleTag;
import com.bralatix.sdk.sdl.Scope;

public final class ServerSettings_DefaultLocale extends AbstractLocaleTag
{
	public ServerSettings_DefaultLocale(Configuration config)
	{
		super(config);
	}

	@Override
	protected final TractionLocale getLocale(Scope scope)
	{
		// The locale is fetched inside a lambda run by the inherited helper, with null as the
		// helper's last argument.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getContext().getServer().getSettings().getDefaultLocale();
		}, null);
	}
}
