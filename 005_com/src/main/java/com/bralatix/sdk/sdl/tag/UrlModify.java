package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Modify all the URLs used by the tags above this tag.
 *
 */
public class UrlModify extends Tag
{
	public UrlModify(Configuration config)
	{
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		final Context context              = scope.getContext();
		final CTractionUrl currentContextUrl     = context.getUrl();
		CTractionUrl modifiedUrl               = getModifiedUrl(scope);

		Scope s = scope.create(this);
	     
		s.setCurrentUrlGenerator(modifiedUrl.getUrlGenerator());
		// The context URL is swapped for the children and restored afterwards, also when the
		// children throw.
		context.setUrl(modifiedUrl);

		try
		{
			evalChildren(s, out);
		}
		finally
		{
			// Switch the original url back
			context.setUrl(currentContextUrl);
		}
	}

	/**
	 * Each attribute of this tag becomes a URL parameter; an attribute that evaluates to null
	 * removes that parameter.
	 */
	protected CTractionUrl getModifiedUrl(Scope scope)
	{
		final TractionUrl currentUrlCopy = getCurrentUrl(scope).copy();

		// now add the new values to the URL generator
		Attribute[] attrs = getAttributes().toArray(new Attribute[0]);
		for (int i = 0; i < attrs.length; i++)
		{
			String name = attrs[i].getName();
			String value = attrs[i].eval(scope);

			if (value != null)
			{
				currentUrlCopy.setParameter(name, value);
			}
			else
			{
				currentUrlCopy.removeParameter(name);
			}
		}

		return currentUrlCopy;
	}

	protected final CTractionUrl getCurrentUrl(Scope scope)
	{
		return scope.getCurrentUrlGenerator().getUrl(scope.getContext());
	}
}
