/*
 * Renders a valid user reference for text output as only the default user link text.
 */
package com.bralatix.sdk.token;

import java.io.PrintWriter;

public final class UserReferenceForText extends AbstractUserReferenceTokenRenderer {
	@Override protected final void renderValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out) {
		out.print(getDefaultUserLinkText(token));
	}
}
