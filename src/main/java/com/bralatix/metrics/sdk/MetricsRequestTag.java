/*
 * A tag that reads display settings from request cookies, stores them as variables in a new child
 * scope, and then evaluates its nested tags in that scope. Size and max are parsed as integers,
 * with 55 and 10 passed as the conversion fallbacks. Dis defaults to "both" when its cookie is
 * missing. Edate is looked up in the URL first, then in the cookie, then defaults to "month".
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;

public class MetricsRequestTag extends Tag
{
	public static final String PROP_NAME_SIZE = "size";
	public static final String PROP_NAME_MAX = "max";
	public static final String PROP_NAME_DIS = "dis";
	public static final String PROP_NAME_EDATE = "edate";

	public static final String VAR_SIZE = "metricsrequest.size";
	public static final String VAR_MAX = "metricsrequest.max";
	public static final String VAR_DIS = "metricsrequest.dis";
	public static final String VAR_EDATE = "metricsrequest.edate";


	public MetricsRequestTag(Configuration config)
	{
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		// Only the nested tags see the variables, because they are saved in this child scope
		// rather than in the caller's scope.
		Scope tagScope = scope.create(this);
		CTractionUrl url = scope.getContext().getUrl();
		TractionRequest req = scope.getContext().getRequest();
		String sizeText = cookieVal(req, PROP_NAME_SIZE, null);
		String maxText = cookieVal(req, PROP_NAME_MAX, null);
		String dis = cookieVal(req, PROP_NAME_DIS, "both");
		int size = NativeTypeConversion.stringToInt(sizeText, 55);
		int max = NativeTypeConversion.stringToInt(maxText,10);
		SimpleProperties.saveInt(tagScope, VAR_SIZE, size);
		SimpleProperties.saveInt(tagScope, VAR_MAX, max);
		SimpleProperties.saveString(tagScope, VAR_DIS, dis);
		// The cookie lookup is only the default for the URL lookup, so a URL "edate" value takes
		// precedence over the cookie.
		String edate = SimpleProperties.loadString(url, PROP_NAME_EDATE, cookieVal(req, PROP_NAME_EDATE, "month"));
		// The value is lowercased so that "Month" from a URL or cookie is stored as "month".
		edate = edate.toLowerCase();
		SimpleProperties.saveString(tagScope, VAR_EDATE, edate);
		evalChildren(tagScope, out);
	}

	/**
	 * Returns def only when no cookie of that name exists, and an empty cookie value is returned
	 * unchanged.
	 */
	private String cookieVal(TractionRequest req, String name, String def)
	{
		Cookie c = req.getCookie(name);
		if(c == null)
			return def;
		return c.getValue();
	}
}
