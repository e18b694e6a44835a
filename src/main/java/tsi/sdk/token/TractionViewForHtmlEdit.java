/*
 * Adapts the HTML reference renderer for the edit view. Inside a title it prints the token's rapid
 * selector form between "[[ " and " ]]" instead of the template output; elsewhere it uses the HTML
 * rendering. modifyScope requires a view token and then runs the HTML setup, which itself requires
 * a reference token. Only after that does it store the bracketed selector text, the traction-view
 * link type and the label's transclusion properties in the scope.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.ViewToken;
import com.bralatix.sdk.util.TextFormat;

import java.io.PrintWriter;

import tsi.util.RsLinkTokenUtil;

/**
 * Renders a [[reference]] token for HTML edit.
 */
public class TractionViewForHtmlEdit extends TractionViewForHtml {
    
    public TractionViewForHtmlEdit(Configuration config) {
        super(config);
    }

    @Override public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        if (tokenContext.getJournalRequest().getShowLinks()) {
            if (tokenContext.isTitle()) {
                out.print("[[ ");
                token.printRapidSelectorFormat(tokenContext, out);
                out.print(" ]]");
            } else {
                super.render(token, tokenContext, out);
            }
        }
    }

    @Override public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        ViewToken viewToken = getSupportedTokenType(token, tokenContext, ViewToken.class);
        if (viewToken == null) {
            return false;
        }
        if (super.modifyScope(token, tokenContext, scope)) {
            String rs;
            // The selector text is produced while output is switched to text-only;
            // try-with-resources closes the Resource as soon as the text is read, even if
            // formatting throws.
            try (Resource res = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
                rs = token.getRapidSelectorFormat(tokenContext);
            }
            // Both "fullrs" and "rs" receive the same bracketed text, for example "[[ selector
            // ]]".
            SimpleProperties.saveString(scope, "fullrs", "[[ " + rs + " ]]");
            SimpleProperties.saveString(scope, "rs", "[[ " + rs + " ]]");
            SimpleProperties.saveString(scope, "linkType", RsLinkTokenUtil.LinkType.TRACTION_VIEW.getName());
            String label = viewToken.getLabel();
            ReferenceForHtmlEdit.storeLabelTransclusionProperties(scope, label);
            return true;
        } else {
            return false;
        }
    }

    protected boolean linkInTitle() {
        return true;
    }
}
