package com.bralatix.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * an SDL user reference token renderer uses an SDL template to render link to a user page.
 */
public class SDLUserReferenceTokenRenderer extends SDLTokenRenderer {

    /**
     * create an instance of an SDL user reference token renderer.
     * 
     * @param config configuration
     */
    public SDLUserReferenceTokenRenderer(Configuration config) {
        super(config);
    }

    /*
     * overrides
     */

    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // cast to the right token type.
        UserReferenceToken userRef = getSupportedTokenType(token, tokenContext, UserReferenceToken.class);
        // Nothing is written when the token is not a UserReferenceToken; getSupportedTokenType
        // returns null in that case.
        if (userRef != null) {

            // dispatch to render another level down...
            renderUserReferenceToken(userRef, tokenContext, out);
        }
    }

    @Override
    public final boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        boolean bypass = false;
        // The base scope setup runs first; if it declines, the user-specific setup is skipped.
        if (token instanceof UserReferenceToken) {
            UserReferenceToken userRefToken = (UserReferenceToken) token;

            // modify the base class.
            if (!super.modifyScope(token, tokenContext, scope)) {
                bypass = true;
            } else {

                // modify from here.
                bypass = !modifyScopeForUserReferenceToken(userRefToken, tokenContext, scope);
            }
        } else {
            // Tokens of other types are logged and rendering is bypassed.
            logUnsupportedTokenTypeWarning(token, tokenContext, UserReferenceToken.class);
            bypass = true;
        }
        return !bypass;
    }

    /*
     * sub-class hooks
     */

    /**
     * render the indicated user reference token - render the SDL template by default.
     * 
     * @param token token instance
     * 
     * @param tokenContext token context
     * 
     * @param out output writer
     */
    protected void renderUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, PrintWriter out) {
        renderDefault(token, tokenContext, out);
    }

    /**
     * modify scope.
     * 
     * @param token token
     * 
     * @param tokenContext token context
     * 
     * @param scope scope to modify
     * 
     * @return <code>true</code> to continue rendering, false to skip rendering
     */
    private final boolean modifyScopeForUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope) {

        // check that the token's user is valid, otherwise this is an invalid reference.
        User target = token.getUser();
        // A missing or invalid user still renders, with validLink set to false, rather than
        // stopping.
        if (target == null || !target.isValid()) {
            return modifyScopeForInvalidUserReferenceToken(token, tokenContext, scope);
        } else {
            return modifyScopeForValidUserReferenceToken(token, tokenContext, scope);
        }
    }

    /**
     * modify scope for unresolved user reference token.
     * 
     * @param token token instance
     * 
     * @param tokenContext token context
     * 
     * @param scope scope to modify
     * 
     * @return <code>true</code> to continue rendering, <code>false</code> to skip rendering.
     */
    protected boolean modifyScopeForInvalidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope) {
        // Only validLink is set, so the template must not rely on url, label or the current user
        // in this case.
        SimpleProperties.saveBoolean(scope, "validLink", false);

        // keep rendering...
        return true;
    }

    /**
     * modify scope for resolved user reference token
     * 
     * @param token token instance
     * 
     * @param tokenContext token context
     * 
     * @param scope scope to modify
     * 
     * @return <code>true</code> to continue rendering, <code>false</code> to skip rendering.
     */
    protected boolean modifyScopeForValidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope) {
        defaultModifyScopeForValidUserReferenceToken(token, tokenContext, scope);
        return true;
    }

    /**
     * default implementation to add user reference token details to the scope.
     * 
     * @param token token instance
     * 
     * @param tokenContext token context
     * 
     * @param scope scope to modify
     */
    protected final void defaultModifyScopeForValidUserReferenceToken(UserReferenceToken token, TokenContext tokenContext, Scope scope) {
        // resolve the token's user.
        User target = token.getUser();

        // add the rest of the information required for a complete link to this user.
        CJournalRequest jrequest = scope.getCurrentJournalRequest();
        // The link decision is made once, so url and highlightNoLink stay consistent:
        // highlightNoLink is true exactly when url is null.
        boolean showLink = showLink(tokenContext, jrequest);
        String url;
        if (showLink) {
            url = scope.getCurrentUrlGenerator().userDetails(target);
        } else {
            url = null;
        }

        SimpleProperties.saveString(scope, "url", url);
        SimpleProperties.saveBoolean(scope, "validLink", true);
        SimpleProperties.saveString(scope, "label", getLinkText(token, tokenContext));
        SimpleProperties.saveBoolean(scope, "isTitle", tokenContext.isTitle());

        // A frame name on the token takes precedence over the request's link target.
        SimpleProperties.saveString(scope, "target", getTargetFrameName(token, jrequest));

        // highlight showing no link
        SimpleProperties.saveBoolean(scope, "highlightNoLink", !showLink);

        // whether reference used a mention style.
        SimpleProperties.saveBoolean(scope, "mention", token.wasMentionStyle());

        // optional title tip
        SimpleProperties.saveString(scope, "linkTitleTip", getLinkTitleTip(token, tokenContext));

        // set the target user
        scope.setCurrentUser(target);

        // add on to the scope
        SimpleProperties.saveInt(scope, "userReferenceId", target.getId());
    }

    /**
     * determine whether to show the link.
     * 
     * @param tokenContext token context
     * 
     * @param jrequest journal request
     * 
     * @return <code>true</code> to show user links, <code>false</code> to hide links.
     */
    protected boolean showLink(TokenContext tokenContext, CJournalRequest jrequest) {
        // if rendering a title, then do not provide a link.
        if (tokenContext.isTitle()) {
            // Titles never get links, whatever the request says.
            return false;
        } else if (jrequest == null) {
            // Without a request, links are shown by default.
            return true;
        } else {
            return jrequest.getShowLinks();
        }
    }

    /**
     * get the frame name
     * 
     * @param token token
     * 
     * @param jrequest request, or <code>null</code> for none
     * 
     * @return frame name
     */
    protected String getTargetFrameName(UserReferenceToken token, CJournalRequest jrequest) {
        String fromToken = token.getTargetFrameName();
        if (fromToken != null) {
            return fromToken;
        } else if (jrequest == null) {
            return null;
        } else {
            return jrequest.getLinkTarget();
        }
    }

    /**
     * get the tip for the link title.
     * 
     * @param token token instance
     * 
     * @param tokenContext token context
     * 
     * @return title tip, or <code>null</code> for none.
     */
    protected String getLinkTitleTip(UserReferenceToken token, TokenContext tokenContext) {
        if (token.wasMentionStyle()) {
            // Mention-style references get a title tip such as "@" followed by the user name.
            return "@" + token.getUser().getName();
        }
        return null;
    }

    /**
     * return the string representation for this user
     * 
     * @param token the token to render
     * 
     * @param tokenContext the context for the token's rendering
     * 
     * @return the string for this token
     */
    protected String getLinkText(UserReferenceToken token, TokenContext tokenContext) {

        return AbstractUserReferenceTokenRenderer.getDefaultUserLinkText(token);
    }
}
