/*
 * Renders link tokens for the HTML edit view and fills the SDL template scope with edit-oriented
 * properties. In a title context, render prints the rapid-selector form. Wiki links whose style is
 * "wikilink" print their wiki text, or a placeholder when the link target is missing. All other
 * links go to LinkForHtml. modifyScope first lets the parent fill the scope, then adds bracketed
 * RS expressions built in text-only format, a wikilink flag, a validity flag, an optional link
 * type from an RS lookup and, for wiki links, whether to show the name.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.token.WikiLinkToken;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Map;

import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsSyntaxException;
import tsi.sdk.TractionUrl_;
import tsi.util.RsLinkTokenUtil;

public class LinkForHtmlEdit extends LinkForHtml {

	public LinkForHtmlEdit(Configuration config) {
		super(config);
	}
	
	@Override
	public void render(final Token token, final TokenContext tokenContext, final PrintWriter out) {
		// A null result means the token is not a LinkToken, and nothing is printed.
		LinkToken link = getSupportedTokenType(token, tokenContext, LinkToken.class);
		if (link == null) {
			return;
		}
		// If we are rendering for a title, then just print the symbolic name.
		if (tokenContext.isTitle()) {
			printRapidSelectorFormatToken(token, tokenContext, out);
			return;
		}

		// Only wiki link tokens whose "style" property equals "wikilink" take this path; other
		// wiki links fall through to the parent renderer.
		if (token instanceof WikiLinkToken && 
				"wikilink".equals(SimpleProperties.loadString((WikiLinkToken) token, "style"))) {
			WikiLink wikiLink = ((WikiLinkToken) token).getWikiLink();
			if (wikiLink == null) {
				// A null WikiLink prints a bracketed placeholder, with the error renderer's output
				// where the target would be.
				out.print("[[ #");
				printMissingRapidSelectorFormatCommentErrorRenderer(tokenContext, out);
				out.print(" ]]");
			} else {
				wikiLink.printWikiLinkText(out);
			}
			return;
		}

		super.render(token, tokenContext, out);
	}

    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
        // If the parent declines, no properties are added and false is passed on.
        if (! super.modifyScope(token, tokenContext, scope)) {
            return false;
        }
        // Useful for all kinds of links
        final String rsExpr; // full RS expression
        // The try-with-resources switches to text-only output, so the expression is plain text;
        // closing the Resource restores the previous format even if the call throws.
        try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rsExpr = token.getRapidSelectorFormat(tokenContext);
        }
        // A null expression marks an invalid link: fullrs and linkType are skipped and validLink
        // is saved as false.
        final boolean hasExpr = rsExpr != null;
        if (hasExpr) SimpleProperties.saveString(scope, "fullrs", "[[ " + rsExpr + " ]]");

        // Precondition: the token must be a LinkToken, or this cast throws.
        final LinkToken linkToken = (LinkToken) token;
        final WikiLinkToken wikiLinkToken = token instanceof WikiLinkToken ? (WikiLinkToken) token : null;

        final String rsExprNoText;
        try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rsExprNoText = linkToken.getRapidSelectorFormatNoText(tokenContext);
        }
        // Saved unconditionally, unlike fullrs, which depends on hasExpr.
        SimpleProperties.saveString(scope, "rs", "[[ " + rsExprNoText + " ]]"); // full RS-format link, no displayed text
        SimpleProperties.saveBoolean(scope, "wikilink", wikiLinkToken != null);
        if (hasExpr) { // link-type as defined by item type
            final Context context = scope.getContext();
            try {
                // The lookup needs the context URL to be a TractionUrl_ so that its urlspec can be
                // passed.
                final RsResponse rs = RsProcessor.lookup(rsExpr, ((TractionUrl_) context.getUrl()).getUrlspec(), 1, 1610612735);
                // linkType is set only when the lookup is unambiguous and yields exactly one
                // token; otherwise it stays unset.
                if (! rs.isAmbiguous() && rs.numTokens() == 1) { // don't show indeterminate properties
                    SimpleProperties.saveString(scope, "linkType", RsLinkTokenUtil.LinkType.getLinkType(rs.getResult()).getName());
                }
            } catch (RsSyntaxException rsSyntaxException) {
                // An unparsable expression is logged at info level, leaving linkType unset without
                // failing the render.
                Debug.logInfo(Debug.render, rsSyntaxException, "RS lookup failed for " + rsExpr);
            }
        }

        if (wikiLinkToken != null) {
            final Map<String, String> props = wikiLinkToken.getAttributes();
            // showname is true when there are no attributes or no "label" entry, so a wiki link
            // with a label attribute gets false.
            SimpleProperties.saveBoolean(scope, "showname", props == null || props.get("label") == null);
        }
        SimpleProperties.saveBoolean(scope, "validLink", hasExpr);
        return true;
    }

}
