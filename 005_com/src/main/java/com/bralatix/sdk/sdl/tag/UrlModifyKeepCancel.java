package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;

/**
 * Modify the URLs used by all tags inside this one to set up a cancel
 * button.
 */
public final class UrlModifyKeepCancel extends UrlModify
{
	public UrlModifyKeepCancel(Configuration config)
	{
		super(config);
	}

	protected final CTractionUrl getModifiedUrl(Scope scope)
	{
		final TractionUrl currentUrlCopy = super.getModifiedUrl(scope).copy();

		// now add the new values to the URL generator
		currentUrlCopy.setParameter("h_referer", currentUrlCopy.getUrlGenerator().cancel(scope.getContext()));
		currentUrlCopy.stickParameter("h_referer");

		return currentUrlCopy;
	}
}
