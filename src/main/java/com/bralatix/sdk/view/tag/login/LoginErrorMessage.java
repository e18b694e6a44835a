/*
 * Template tag that writes the login error message for the current request URL to the output, and
 * writes nothing when the parser returns no message.
 */
package com.bralatix.sdk.view.tag.login;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.LoginFormParser;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

public final class LoginErrorMessage extends Tag
{
	public LoginErrorMessage(Configuration configuration)
	{
		super(configuration);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter output) throws IOException
	{
		FormattedMessage errorMessage = LoginFormParser.getErrorMessage(scope.getContext()
			.getUrl());
		
		// A null message leaves the output untouched; this is the case where LoginError evaluates
		// to false.
		if (errorMessage != null)
		{
			output.print(errorMessage);
		}
	}
}
