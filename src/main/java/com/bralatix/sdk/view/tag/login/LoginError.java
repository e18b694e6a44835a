/*
 * Boolean template tag that is true when the login form parser finds an error message for the
 * current request URL, and false otherwise.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.FormattedMessage;

public final class LoginError extends BooleanTag
{
	public LoginError(Configuration configuration)
	{
		super(configuration);
	}
	
	@Override
	public final boolean isTrue(Scope previousScope)
	{
		boolean result = false;
		
		// Only whether a message exists matters here; its text is dropped.
		FormattedMessage errorMessage = LoginFormParser.getErrorMessage(previousScope.getContext()
			.getUrl());
		
		if (errorMessage != null)
		{
			result = true;
		}
		
		return result;
	}
}
