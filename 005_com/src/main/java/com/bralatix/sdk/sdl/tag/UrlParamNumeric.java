package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Print the URL parameter with the given name, checking to make sure
 * the result is a numeric value.
 *
 */
public class UrlParamNumeric extends UrlParam
{
	public UrlParamNumeric(Configuration config)
	{
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final String name = getAttributeValue(ATTR_NAME, scope, null);
		String value = null;
		if (name != null)
		{
			value = scope.getContext().getUrl().getParameter(name);
		}
		if (value == null)
		{
			value = getAttributeValue(ATTR_DEFAULT, scope, "");
		}
		// A non-numeric parameter or default, including the empty default, prints as empty text;
		// parsing also normalizes values such as "007" to "7".
		if (value != null)
		{
			try
			{
				long val = Long.parseLong(value);
				value = String.valueOf(val);
			}
			catch (NumberFormatException e)
			{
				value = "";
			}
		}
		out.print(value);
	}
}
