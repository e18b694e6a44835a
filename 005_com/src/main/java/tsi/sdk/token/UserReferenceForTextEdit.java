/*
 * Renders user reference tokens as editable text. Invalid references, and valid ones not written
 * in mention style, are printed in their rapid-selector form. Valid mention-style references reuse
 * the HTML edit renderer's static mention output, so both editors write a mention the same way.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.UserReferenceToken;

import java.io.IOException;
import java.io.PrintWriter;

public final class UserReferenceForTextEdit 
extends AbstractUserReferenceTokenRenderer 
{

    // General methods

    @Override   
    public boolean isEmpty(Token token, TokenContext tokenContext) {
        return defaultIsEmpty(token, false);
    }


    // Abstract methods

    @Override   
    protected final void renderInvalidUserReferenceToken(UserReferenceToken token,
        TokenContext tokenContext, PrintWriter out)
    throws IOException {
        renderDefaultRapidSelectorFormat(token.getRapidSelectorFormat(), out);
    }

    @Override   
    protected final void renderValidUserReferenceToken(UserReferenceToken token,
        TokenContext tokenContext, PrintWriter out)
    throws IOException {
        // A reference keeps mention style on edit only if it was written that way; every other
        // valid reference falls back to its rapid-selector text.
        if (token.wasMentionStyle()){
            UserReferenceForHtmlEdit.renderMentionStyleForEdit(token.getUser(), out);
        }else{
            renderDefaultRapidSelectorFormat(token.getRapidSelectorFormat(), out);
        }
   }

}
