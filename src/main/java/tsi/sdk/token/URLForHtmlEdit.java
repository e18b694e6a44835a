/*
 * Adapts the HTML URL renderer for the edit view. Inside titles it prints the raw token URL
 * directly; elsewhere it renders the template. It adds the token's rapid selector text to the
 * scope as "fullrs" and "rs", together with the external-URL link type. Labels are never
 * shortened, so the label is the URL with non-space breaks inserted.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import tsi.util.RsLinkTokenUtil;

public final class URLForHtmlEdit extends URLForHtml {

    public URLForHtmlEdit(Configuration config) {
        super(config);
    }

    @Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		URLToken urlToken = getSupportedTokenType(token, tokenContext, URLToken.class);
		if (urlToken == null) {
			return;
		}
		
		// Tokens that are not URL tokens have already returned above, so a title prints only the
		// unmodified URL text.
		if (tokenContext.isTitle()) {
		    String url = urlToken.getURL(); //perhaps an absolute URL
			Debug.render.println("Rendering a url token for HTML edit using the raw URL only (url = ", url, ")");
			out.print(url);
		} else {
			super.render(token, tokenContext, out);
		}
	}
	
    @Override public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        // The extra properties are added only when the base setup succeeded, which requires a URL
        // token.
        if (!super.modifyScope(token, tokenContext, scope)) {
            return false;
        }
        String rs;
        try (Resource res = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rs = token.getRapidSelectorFormat(tokenContext);
        }
        // Unlike the reference edit renderer, this stores the selector text without surrounding
        // brackets.
        SimpleProperties.saveString(scope, "fullrs", rs);
        SimpleProperties.saveString(scope, "rs", rs);
        SimpleProperties.saveString(scope, "linkType", RsLinkTokenUtil.LinkType.EXTERNAL_URL.getName());
        return true;
    }
	
    @Override protected final boolean shortenUrlForLabel() {
        return false;
    }
}
