/*
 * Renders user references for the text edit form. Mention-style references print as an @name
 * through the HTML edit helper, and every other reference, valid or invalid, prints in
 * rapid-selector format, so isEmpty always returns false.
 */
package com.bralatix.sdk.token;

import java.io.PrintWriter;

public final class UserReferenceForTextEdit extends AbstractUserReferenceTokenRenderer {

	@Override public boolean isEmpty(final Token token, final TokenContext tokenContext) {
		return false;
	}
	
	@Override
	protected final void renderInvalidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out) {
		printRapidSelectorFormatToken(token, tokenContext,  out);
	}

	@Override
	protected final void renderValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out) {
		if (token.wasMentionStyle()) {
			UserReferenceForHtmlEdit.renderMentionStyleForEdit(token.getUser(), out);
		} else {
			printRapidSelectorFormatToken(token, tokenContext,  out);
		}
	}

}
