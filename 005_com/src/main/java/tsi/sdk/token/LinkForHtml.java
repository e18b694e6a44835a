/*
 * Turns a link token into scope properties for an SDL template: validity, URL, label, title flag,
 * target frame and class name. Nothing is written here; the template reads these values.
 */
package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.WikiLinkToken;

public class LinkForHtml extends SDLTokenRenderer {
    
    /**
     * Link tokens never count as empty.
     */
    @Override
    public boolean isEmpty(Token token, TokenContext tokenContext)
    {
        return false;
    }
    
    @Override
    public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope)
    {
        // Expects a LinkToken; any other token type fails this cast.
        LinkToken link = (LinkToken)token;
        
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        String target = link.getTargetFrameName();
        // The token's frame wins; the request's link target is the fallback, and target stays null
        // without either.
        if (target == null && jreq != null)
            target = jreq.getLinkTarget();
        
        String label = link.getLabel();
        // Empty labels become null so the saved label falls back to the URL, e.g. label "" and url
        // "/a" save label "/a".
        label = (label == null || label.length() <= 0) ? null : label;
        String url = link.getURL(scope.getCurrentUrlGenerator());
        
        boolean isValid;
        if (link instanceof WikiLinkToken) {
            final WikiLinkToken wlt = (WikiLinkToken)link;
            isValid = (wlt.getWikiLink() != null);
        } else
            isValid = (url != null);
        
        SimpleProperties.saveBoolean(scope, "validLink", isValid);
        SimpleProperties.saveString(scope, "url", url);
        SimpleProperties.saveString(scope, "label", label == null ? url : label);
        SimpleProperties.saveBoolean(scope, "isTitle", tokenContext.isTitle());
        SimpleProperties.saveString(scope, "target", target);

        final String classname = link.getClassName();
        SimpleProperties.saveString(scope, "classname", classname);
        return true;
    }
    
}
