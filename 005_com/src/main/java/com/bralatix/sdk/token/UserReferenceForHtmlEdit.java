/*
 * Renders user references for the HTML edit form. Mention-style references print as "@" plus the
 * formatted user name. In a title, references print in rapid-selector format, and all others use
 * the parent SDL rendering. For that template, the default scope values are extended with the
 * rapid-selector expression under both "fullrs" and "rs", and with "showdispname", which is true
 * when the token's label is blank.
 */
package com.bralatix.sdk.token;

import com.jaxo.traction.Mention;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TextFormat;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class UserReferenceForHtmlEdit extends SDLUserReferenceTokenRenderer {
	
	static final void renderMentionStyleForEdit(User user, PrintWriter out) {
		out.print("@");
		final String userName = user.getName();
		out.print(Mention.getAfterAtUserNameFormat(userName));
	}
	
	@Override
	protected final void renderUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out) {
		if (token.wasMentionStyle()) {
			renderMentionStyleForEdit(token.getUser(), out);
		} else {
			if (tokenContext.isTitle()) {
				token.printRapidSelectorFormat(tokenContext, out);
			} else {
				super.renderUserReferenceToken(token, tokenContext, out);
			}
		}
	}

	@Override protected final boolean modifyScopeForValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final Scope scope) {
		defaultModifyScopeForValidUserReferenceToken(token, tokenContext, scope);
		final String exprToken;
		// The format change is a Resource closed by try-with-resources, so the context's output
		// format reverts once the expression is built.
		try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
			exprToken = "[[ " + token.getRapidSelectorFormat(tokenContext) + " ]]";
		}
		SimpleProperties.saveString(scope, "fullrs", exprToken);
		SimpleProperties.saveString(scope, "rs", exprToken);
		SimpleProperties.saveBoolean(scope, "showdispname", StringUtils.isBlank(token.getLabel()));
		return true;
	}
}
