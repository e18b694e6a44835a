/*
 * Answers whether the default locale, reached from the scope's context through server and
 * settings, is selectable; lookup failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// this is autogenerateed code; do not modify

public final class ServerSettings_DefaultLocale_Selectable extends BooleanTag
{
	public ServerSettings_DefaultLocale_Selectable(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue (Scope scope)
	{
		try
		{
			return scope.getContext().getServer().getSettings().getDefaultLocale().isSelectable();
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}   
		
		// Only reached when an exception was caught, so errors evaluate as false.
		return false;
	}
}
