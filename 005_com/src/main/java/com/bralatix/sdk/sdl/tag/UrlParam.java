/*
 * Prints one parameter of the context URL, HTML-escaped. It falls back to the "default" attribute
 * when the parameter is missing, or when it is whitespace only and the "whitespace" attribute is
 * false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Print the URL parameter with the given name.
 *
 */
public class UrlParam extends Tag
{
	public UrlParam(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";
	public static final String ATTR_WHITESPACE = "whitespace";

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final String name = getAttributeValue(ATTR_NAME, scope, null);
		String value = null;
		if (name != null)
		{
			value = scope.getContext().getUrl().getParameter(name);
		}

		// The default is printed unescaped, while URL values pass through escapeHtml4; for
		// example, a<b prints as a&lt;b.
		if (value == null || isUnwantedWhitespace(scope, value))
		{
			value = getAttributeValue(ATTR_DEFAULT, scope, "");
		}
		else
		{
			value = StringEscapeUtils.escapeHtml4(value);
		}
		out.print(value);
	}

	private boolean isUnwantedWhitespace(Scope scope, final String value)
	{
		// whitespace defaults to true, so blank values print as they are; for example, "  " with
		// whitespace set to false yields the default.
		final boolean whitespace = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_WHITESPACE, scope), true);
		return value.trim().length() == 0 && !whitespace;
	}
}
