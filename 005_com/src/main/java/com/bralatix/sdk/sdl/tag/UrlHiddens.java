/*
 * Prints the current URL as form hidden fields, choosing which parameters to keep from the "type"
 * attribute. "browserid" prints only the URL's secure hidden field and stops. "search" and
 * "request" keep chosen parameters on a copy, "current" uses the scope's URL generator, and any
 * other type uses the context URL as it is. The "stick" attribute then sticks parameters on a
 * copy, "omit" lists fields to leave out, and "secure" picks toFormSecure over toForm.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A tag that prints out a series of form hidden entries for the current url.
 *
 *
 */
public class UrlHiddens extends Tag
{
	public UrlHiddens(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_TYPE            = "type";
	public static final String ATTR_STICK           = "stick";
	public static final String ATTR_OMIT            = "omit";
	public static final String ATTR_SECURE          = "secure";

	/** Write out normal parameters */
	public static final String TYPE_NORMAL          = "normal";
	/** Only write out this page's search date */
	public static final String TYPE_SEARCH          = "search";
	/** Write out current parameters */
	public static final String TYPE_CURRENT         = "current";
	/** Write out the URL's secure hidden field */
	public static final String TYPE_BROWSERID       = "browserid";
	/** Write out all request parameters. */
	public static final String TYPE_REQUEST         = "request";

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		CTractionUrl url = scope.getContext().getUrl();
		String type  = getAttributeValue(ATTR_TYPE, scope, null);


		if (TYPE_BROWSERID.equals(type))
		{
			out.print(url.getSecureHidden(scope.getContext()));
			return;
		}

		// copy stays null unless the search or request branch makes one; the stick step relies on
		// this to know whether it must make its own.
		TractionUrl copy = null;

		if (TYPE_SEARCH.equals(type))
		{
			copy = url.copy();
			copy.keepParameter("normalsdate");
			copy.keepParameter("normaledate");
			copy.keepParameter("normalproj");

			url = copy;
		}
		else if (TYPE_CURRENT.equals(type))
		{
			// Reads the scope's current URL generator, so a URL set by an enclosing UrlModify is
			// the one written out; copy stays null on this path.
			url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
		}
		else if (TYPE_REQUEST.equals(type))
		{
			copy = url.copy();
			RequestData request = scope.getContext().getRequest().getRequestData();
			// Keeps every parameter present in the incoming request data.
			for (String name : request.getPropertyNames())
			{
				copy.keepParameter(name);
			}
			url = copy;
		}

		// This will override some of the options above:
		String stickstr = getAttributeValue(ATTR_STICK, scope, null);
		if (stickstr != null)
		{
			if (copy == null)
			{
				copy = url.copy();
			}
			ArrayList<String> stick = new ArrayList<String>();
			NativeTypeConversion.stringToList(stickstr, stick);

			int sz = stick.size();
			// An empty stick list leaves url as it was, even though copy may already have been
			// made.
			if (sz != 0)
			{
				for (int i = 0; i < sz; i++)
				{
					copy.stickParameter(stick.get(i));
				}

				// For example, a stick list naming two parameters on the normal type copies the
				// context URL, sticks both parameters and writes that copy.
				url = copy;
			}
		}


		ArrayList<String> omitList = new ArrayList<String>();
		NativeTypeConversion.stringToList(getAttributeValue(ATTR_OMIT, scope, null), omitList);

		// secure defaults to false when the attribute is absent.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SECURE, scope, null), false))
		{
			out.print(url.toFormSecure(scope.getContext(), omitList));
		}
		else
		{
			out.print(url.toForm(omitList));
		}
	}
}
