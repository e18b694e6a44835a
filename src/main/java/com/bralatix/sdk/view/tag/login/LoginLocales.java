/*
 * Locale-list tag whose values are the login locales from i18n, put in order by the inherited
 * getSorted helper using the caller's scope.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.tag.LocalesTag;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;

public final class LoginLocales extends LocalesTag
{
	public LoginLocales(Configuration configuration)
	{
		super(configuration);
	}
	
	@Override
	protected Iterable<? extends TractionLocale> getValues(Scope previousScope,
		Scope iterationScope)
	{
		return getSorted(previousScope, i18n.getLoginLocales());
	}
}
