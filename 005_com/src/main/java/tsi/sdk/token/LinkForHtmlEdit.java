/*
 * Renders link tokens for an HTML editing view and fills a template scope with the link's selector
 * text and status. render chooses among four outcomes: a logged warning for tokens that are not
 * links, selector-format output for titles, raw wiki-link text for wiki links whose "style"
 * property is "wikilink", and the parent renderer for everything else. modifyScope adds its keys
 * only after the parent's modifyScope succeeds. It stores "rs", "wikilink" and "validLink" every
 * time, and "fullrs", "linkType" and "showname" only when their conditions hold.
 */
package tsi.sdk.token;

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

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // Tokens that are not links produce only a logged warning and no output.
        if (!(token instanceof LinkToken)) {
            logUnsupportedTokenTypeWarning(token, tokenContext, LinkToken.class);

        } else if (tokenContext.isTitle()) {
            printRapidSelectorFormatToken(token, tokenContext, out);

        } else if (token instanceof WikiLinkToken
                && "wikilink".equals(SimpleProperties.loadString(((WikiLinkToken)token), "style"))) {
            
            final WikiLink link = ((WikiLinkToken)token).getWikiLink();

            // A wiki link that no longer resolves still prints a bracketed "[[ # ... ]]"
            // placeholder that wraps the error-comment output, so the editor keeps a link-shaped
            // marker.
            if (link == null) {
                out.print("[[ #");
                printMissingRapidSelectorFormatCommentErrorRenderer(tokenContext, out);
                out.print(" ]]");

            } else {
                link.printWikiLinkText(out);
            }
        } else {
            super.render(token, tokenContext, out);
        }
    }

    @Override
    public boolean modifyScope(Token token,
            final TokenContext tokenContext,
            final Scope modifier) {
        // If the parent rejects the scope, this method saves nothing and passes the false result
        // on.
        if (!super.modifyScope(token, tokenContext, modifier)) {
            return false;
        }

        final String rs;
        // The try-with-resources block restores the previous output format when it ends, so the
        // text-only switch covers only this call.
        try (Resource r2 = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rs = token.getRapidSelectorFormat(tokenContext);
        }

        // A null selector string marks the link as invalid. In that case "fullrs" and "linkType"
        // are left unset, while "rs" is still written below.
        final boolean validLink = rs != null;
        if (validLink) {
            SimpleProperties.saveString(modifier,
                    "fullrs",
                    "[[ " + rs + " ]]");
        }

        final LinkToken     linkToken      = (LinkToken) token;
        final WikiLinkToken wikiLinkToken  = (WikiLinkToken.class.isInstance(token)) ? (WikiLinkToken) token : null;
        final String        resultantText;
        try (Resource r2 = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            // This is the selector form without the label text. A returned value v is stored under
            // "rs" as "[[ v ]]".
            resultantText = linkToken.getRapidSelectorFormatNoText(tokenContext);
        }
        SimpleProperties.saveString(modifier,
                "rs",
                "[[ " + resultantText + " ]]");

        final boolean hasWikilinkFormat = wikiLinkToken != null;
        SimpleProperties.saveBoolean(modifier,
                "wikilink",
                hasWikilinkFormat);

        if (validLink) {
            final Context context = modifier.getContext();
            try {
                final RsResponse response = RsProcessor.lookup(rs,
                        ((TractionUrl_) context.getUrl()).getUrlspec(),
                        1,
                        1610612735);
    
                // "linkType" is set only when the lookup gives an unambiguous response with
                // exactly one token; in every other case the key stays unset.
                if (!response.isAmbiguous() && response.numTokens() == 1) {
                    final RsLinkTokenUtil.LinkType linkType = RsLinkTokenUtil.LinkType.getLinkType(response.getResult());
                    SimpleProperties.saveString(modifier,
                            "linkType",
                            linkType.getName());
                }
            } catch (RsSyntaxException e) {
                // A syntax error is logged at info level and is not rethrown, so "showname" and
                // "validLink" are still saved, with "validLink" left true.
                Debug.logInfo(Debug.render, e, "RS lookup failed for " + rs);
            }
        }

        if (hasWikilinkFormat) {
            final Map<String, String> attributes = wikiLinkToken.getAttributes();
            // The name is shown when there is no attribute map or no "label" attribute, so an
            // explicit label hides it.
            final boolean showName = attributes == null || attributes.get("label") == null;
            SimpleProperties.saveBoolean(modifier,
                    "showname",
                    showName);
        }

        SimpleProperties.saveBoolean(modifier,
                "validLink",
                validLink);

        return true;
    }
}
