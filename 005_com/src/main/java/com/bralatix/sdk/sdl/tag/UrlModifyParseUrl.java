package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Enumeration;

/**
 * Modify the URLs used by all tags inside this one by replacing them with
 * the url in the "url" attribute.  All name-values from the "url" attribute
 * will be inserted into the url generator.
 *
 */
public final class UrlModifyParseUrl extends UrlModify
{
	public UrlModifyParseUrl(Configuration config)
	{
		super(config);
	}

	private static final String ATTR_URL = "url";
	private static final String ATTR_AUTHORITATIVE = "authoritative";

	protected CTractionUrl getModifiedUrl(Scope scope)
	{
		String urlSpec = getAttributeValue(ATTR_URL, scope, null);
		TractionUrl givenUrl = scope.getContext().getSdkFactory().parseUrl(urlSpec,scope.getContext());

		// With "authoritative" true, the parsed URL replaces the current one entirely; otherwise
		// its parameters are merged over a copy of the current URL.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AUTHORITATIVE, scope, null), false))
		{
			return givenUrl;
		}

		final TractionUrl baseUrl = getCurrentUrl(scope).copy();
		for (Enumeration<String> paramNames = givenUrl.getParameterNames();paramNames.hasMoreElements();)
		{
			final String paramName = paramNames.nextElement();
			baseUrl.setParameter(paramName, givenUrl.getParameter(paramName));
		}
		return baseUrl;
	}
}
