/*
 * Feeds the Foreach loop with the values of a URL parameter converted to a list, with the
 * parameter name taken from the "name" attribute. Without that attribute the loop gets an empty
 * iterator.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Loop over the values in a comma delimited list stored in a URL parameter
 * 
 */
public class UrlParamForeach extends Foreach
{
	public UrlParamForeach(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_NAME = "name";

	@Override
	public Iterator<?> getIterator(final Scope scope)
	{
		final Attribute name = getAttributeByName(ATTR_NAME);
		ArrayList<String> vals = new ArrayList<String>();

		if (name != null)
		{
			final String stringVals = scope.getContext().getUrl().getParameter(name.eval(scope));
			NativeTypeConversion.stringToList(stringVals, vals);
		}

		// sort defaults to false; when it is true, values such as b, A and c come out as A, b and
		// c.
		if (NativeTypeConversion.string2boolean(getAttributeValue("sort", scope), false))
		{
			Collections.sort(vals, String.CASE_INSENSITIVE_ORDER);
		}

		return vals.iterator();
	}
}
