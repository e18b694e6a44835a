/*
 * Redirects to a copy of the current URL whose type is set to NewGlossaryTerm's view type; unlike
 * the display, it makes no author check.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class NewGlossaryTermHandler extends ViewActionHandler {
	@Override
	public void execute() throws IOException {
		TractionUrl url = context.getUrl().copy();
		url.setType(NewGlossaryTerm.NEW_GLOSSARY_TERM_VIEW_TYPE);
		HttpResponse res = context.getHttpResponse();
        res.sendRedirect(url.toString());
	}
}
