/*
 * Handles the cross-references tool by redirecting the client to the references page for the
 * target id named in the current request URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class CrossReferencesHandler extends ViewActionHandler
{

	@Override
	public void execute() throws IOException
	{
		final TractionResponse res = context.getResponse();
		final CTractionUrl url = context.getUrl();
		final TractionUrlGenerator urlgen = url.getUrlGenerator();
		// The target comes from the request URL, so references are shown for whatever id the
		// request addressed.
		final TractionId target = url.getTargetId();
		res.sendRedirect(urlgen.showReferences(target));
	}

}
