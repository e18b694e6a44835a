/*
 * Renders user-reference tokens through an SDL template by filling the template scope with link
 * properties. The render method accepts only UserReferenceToken, and any other type gets a warning
 * and no output. The modifyScope method first lets the superclass adjust the scope, then branches
 * on whether the token's user is present and valid. An invalid user gets only validLink set to
 * false. A valid user gets url, label, frame target, mention flags and becomes the scope's current
 * user. Protected hooks let subclasses change link visibility, text, tooltip and emptiness.
 */
package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.UserReferenceToken;

import java.io.IOException;
import java.io.PrintWriter;

public class SDLUserReferenceTokenRenderer
    extends SDLTokenRenderer
{

    /**
     * Render a user reference token.
     * @see com.bralatix.sdk.token.SDLTokenRenderer#render(com.bralatix.sdk.token.Token, com.bralatix.sdk.token.TokenContext, java.io.PrintWriter)
     */
    @Override
    public final void render(final Token token, final TokenContext tokenContext, final PrintWriter out)
        throws IOException
    {
        // A token of another type writes nothing to out; the warning names the type this renderer
        // expects.
        if(!(token instanceof UserReferenceToken))
        {
            logUnsupportedTokenTypeWarning(token, UserReferenceToken.class);
            return;
        }
        
        renderUserReferenceToken((UserReferenceToken) token, tokenContext, out);
    }
    
    
    @Override
    public final boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope)
    {
        // Other token types leave the scope untouched and report false.
        if(token instanceof UserReferenceToken)
        {
            // The superclass step runs first; when it refuses, no user properties are written and
            // false is passed on.
            if (!super.modifyScope(token, tokenContext, scope))
                    return false;
            
            final UserReferenceToken urt = (UserReferenceToken) token;
            return modifyScopeForUserReferenceToken(urt, tokenContext, scope);
        }
        else
            return false;
    }


    protected void renderUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out)
        throws IOException
    {
        defaultRender(token, tokenContext, out);
    }
    
    private final boolean modifyScopeForUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final Scope scope)
    {
        final User target = token.getUser();
        // A null user and one whose isValid is false take the same path, so overrides of the
        // invalid hook cannot assume getUser returns a user.
        if (target == null || !target.isValid())
            return modifyScopeForInvalidUserReferenceToken(token, tokenContext, scope);
        else
            return modifyScopeForValidUserReferenceToken(token, tokenContext, scope);
    }

    protected boolean modifyScopeForInvalidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope)
    {
        // Only validLink is written on this path; url, label and the other keys are not set here.
        SimpleProperties.saveBoolean(scope, "validLink", false);
        
        return true;
    }


    protected boolean modifyScopeForValidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope)
    {
        defaultModifyScopeForValidUserReferenceToken(token, tokenContext, scope);
        
        return true;
    }


    protected final void defaultModifyScopeForValidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope)
    {
        final User target = token.getUser();
        final CJournalRequest jrequest = scope.getCurrentJournalRequest();
        
        // One decision drives two properties. In a title, showLink is false, so url is null and
        // highlightNoLink is true.
        final boolean showLink = showLink(tokenContext, jrequest);
        final String url;
        if(showLink)
        {
            url = scope.getCurrentUrlGenerator().userDetails(target);
        }
        else
            url = null;

        SimpleProperties.saveString(scope, "url", url);
        
        SimpleProperties.saveBoolean(scope, "validLink", true);
        SimpleProperties.saveString(scope, "label", getLinkText(token, tokenContext));
        SimpleProperties.saveBoolean(scope, "isTitle", tokenContext.isTitle());
        SimpleProperties.saveString(scope, "target", getTargetFrameName(token, jrequest));
        SimpleProperties.saveBoolean(scope, "highlightNoLink", !showLink);
        SimpleProperties.saveBoolean(scope, "mention", token.wasMentionStyle());
        SimpleProperties.saveString(scope, "linkTitleTip", getLinkTitleTip(token, tokenContext));
        
        // The current user is set after all properties are saved, and it is always the token's
        // user.
        scope.setCurrentUser(target);
    }

    protected boolean showLink(TokenContext tokenContext, CJournalRequest jrequest) {
        // Titles never link. Outside a title, a missing journal request means links are shown, and
        // only an existing request's getShowLinks can turn them off.
        if (tokenContext.isTitle())
            return false;

        if (jrequest == null)
            return true;

        return jrequest.getShowLinks();
    }

    protected String getTargetFrameName(UserReferenceToken token, CJournalRequest jrequest) {
        final String fromToken = token.getTargetFrameName();
        // The token's own frame name wins over the request's link target; with neither, the result
        // is null.
        if (fromToken != null)
            return fromToken;
        else if (jrequest == null)
            return null;
        else
            return jrequest.getLinkTarget();
    }


    protected String getLinkTitleTip(UserReferenceToken token, TokenContext tokenContext)
    {
        // The display name is read without a null check; in the code shown, this method is reached
        // only from the valid-user path.
        if(token.wasMentionStyle())
            return token.getUser().getDisplayName();
        else
            return null;
    }

    protected String getLinkText(UserReferenceToken token, TokenContext tokenContext)
    {
        return AbstractUserReferenceTokenRenderer.getDefaultUserLinkText(token);
    }


    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext)
    {
        // The hook below is passed through so subclasses can change how a token with an invalid
        // user counts for emptiness.
        return AbstractUserReferenceTokenRenderer.defaultIsEmpty(token, isEmptyOnInvalidUser());
    }
    

    protected boolean isEmptyOnInvalidUser()
    {
        return true;
    }
}
