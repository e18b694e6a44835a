package com.bralatix.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Provides logic for using SDL to render a {@link UserReferenceToken}.
 */
public class SDLUserReferenceTokenRenderer extends SDLTokenRenderer
{
    /**
     * Rendering happens only when the token is a UserReferenceToken; for any other token
     * getSupportedTokenType yields null and nothing is written.
     */
    @Override
    public final void render( final Token token, final TokenContext tokenContext,
            final PrintWriter out )
    {
        final UserReferenceToken userRef =
                getSupportedTokenType( token, tokenContext,
                        UserReferenceToken.class );
        if( userRef != null )
        {
            renderUserReferenceToken( userRef, tokenContext, out );
        }
    }

    /**
     * The type check runs before the superclass hook, so an unsupported token returns false
     * without touching the scope at all.
     */
    @Override
    public final boolean modifyScope( final Token token,
            final TokenContext tokenContext, final Scope scope )
    {
        if( !( token instanceof UserReferenceToken ) )
        {
            logUnsupportedTokenTypeWarning( token, tokenContext,
                    UserReferenceToken.class );
            return false;
        }

        // If the superclass declines, the user-specific properties are never written and child
        // rendering is skipped.
        if( !super.modifyScope( token, tokenContext, scope ) )
        {
            return false;
        }

        return modifyScopeForUserReferenceToken(
                (UserReferenceToken)token, tokenContext, scope );
    }

    /**
     * Renders the link for the specified {@link UserReferenceToken}.<br>
     * The default implementation simply delegates to
     * {@link #renderDefault(Token, TokenContext, PrintWriter)}.
     * Subclasses can override this method to perform custom rendering.
     *
     * @param token
     *            the token to render
     * @param tokenContext
     *            the {@code TokenContext} for the token
     * @param out
     *            the output destination to which the link should be written
     */
    protected void renderUserReferenceToken( final UserReferenceToken token,
            final TokenContext tokenContext, final PrintWriter out )
    {
        renderDefault( token, tokenContext, out );
    }

    /**
     * Invokes the appropriate scope modification method depending
     * on whether the token has a {@linkplain User#isValid() valid} user
     * reference.
     *
     * @return {@code false} if scope modification and the subsequent
     *         rendering of child tokens should be skipped; otherwise,
     *         {@code true}
     */
    private final boolean modifyScopeForUserReferenceToken(
            final UserReferenceToken token, final TokenContext tokenContext,
            final Scope scope )
    {
        final User target = token.getUser();
        // A null user and a user that reports itself invalid are treated the same way, both taking
        // the invalid-link path.
        if( target == null || !target.isValid() )
        {
            return modifyScopeForInvalidUserReferenceToken( token,
                tokenContext, scope );
        }
        else
        {
            return modifyScopeForValidUserReferenceToken( token, tokenContext,
                    scope );
        }
    }

    /**
     * Modifies the scope to indicate that the token represents an invalid
     * link.<br>
     * The default implementation simply sets {@code [validLink=false]}.
     * Subclasses can override this method to perform custom scope
     * modification.
     *
     * @return {@code false} if scope modification and the subsequent
     *         rendering of child tokens should be skipped; otherwise,
     *         {@code true}
     */
    protected boolean modifyScopeForInvalidUserReferenceToken(
            final UserReferenceToken token, final TokenContext tokenContext,
            final Scope scope )
    {
        // Only validLink is written here, so url, label and the other properties keep whatever
        // value the scope already held.
        SimpleProperties.saveBoolean( scope, "validLink", false );
        return true;
    }

    /**
     * Modifies the scope to indicate that the token represents a valid link.
     * The default implementation simply delegates to
     * {@link #defaultModifyScopeForValidUserReferenceToken(UserReferenceToken, TokenContext, Scope)}.
     * Subclasses can override this method to perform custom scope modification.
     *
     * @return {@code false} if scope modification and the subsequent
     *         rendering of child tokens should be skipped; otherwise,
     *         {@code true}
     */
    protected boolean modifyScopeForValidUserReferenceToken(
            final UserReferenceToken token, final TokenContext tokenContext,
            final Scope scope )
    {
        defaultModifyScopeForValidUserReferenceToken( token, tokenContext,
                scope );
        return true;
    }

    /**
     * Performs the default scope modification for a valid
     * {@link UserReferenceToken}.
     */
    protected final void defaultModifyScopeForValidUserReferenceToken(
            final UserReferenceToken token, final TokenContext tokenContext,
            final Scope scope )
    {
        final User target = token.getUser();
        final CJournalRequest jrequest = scope.getCurrentJournalRequest();

        // The same flag decides both whether a URL is generated and the highlightNoLink value, so
        // the two always agree.
        final boolean showLink = showLink( tokenContext, jrequest );

        final String url;
        if( showLink )
        {
            // When links are hidden no URL is generated, and url is saved as null rather than left
            // unset.
            url = scope.getCurrentUrlGenerator().userDetails( target );
        }
        else
        {
            url = null;
        }

        SimpleProperties.saveString( scope, "url", url );
        SimpleProperties.saveBoolean( scope, "validLink", true );
        SimpleProperties.saveString( scope, "label",
                getLinkText( token, tokenContext ) );
        SimpleProperties.saveBoolean( scope, "isTitle",
                tokenContext.isTitle() );
        // getTargetFrameName reads from jrequest, which may be null here; a token without its own
        // target frame then yields a null target.
        SimpleProperties.saveString( scope, "target",
                getTargetFrameName( token, jrequest ) );
        SimpleProperties.saveBoolean( scope, "highlightNoLink", !showLink );
        SimpleProperties.saveBoolean( scope, "mention",
                token.wasMentionStyle() );
        SimpleProperties.saveString( scope, "linkTitleTip",
                getLinkTitleTip( token, tokenContext ) );

        // The current user is set after the string properties are saved, and userReferenceId below
        // reads the same target, so both describe the user that was checked.
        scope.setCurrentUser( target );

        SimpleProperties.saveInt( scope, "userReferenceId", target.getId() );
    }

    /**
     * Returns whether the link should be shown.
     *
     * @param tokenContext
     *            the {@code TokenContext} for the token being rendered
     * @param jrequest
     *            the {@code CJournalRequest} for the resource containing the
     *            token, as specified by {@code [journal]}; may be
     *            {@code null}
     * @return {@code true} if normal user links should be rendered as
     *         normal links; otherwise, {@code false}
     */
    protected boolean showLink( final TokenContext tokenContext,
            final CJournalRequest jrequest )
    {
        // Default to showing the links, unless they are explicitly
        // turned off. Do not show the link if this is a title token.
        if( tokenContext.isTitle() )
        {
            return false;
        }
        else if( jrequest == null )
        {
            // With no journal request, links are shown by default.
            return true;
        }
        else
        {
            return jrequest.getShowLinks();
        }
    }

    /**
     * Returns the frame in which the link should open. If the specified
     * {@code UserReferenceToken} has an explicitly set target frame name, that
     * target frame name is returned; otherwise, {@link
     * CJournalRequest#getLinkTarget()} is called to obtain the target frame
     * name from the associated {@linkplain CJournalRequest journal request}.
     *
     * @param token
     *            the token being rendered
     * @param jrequest
     *            the {@code CJournalRequest} for the resource containing the
     *            token, as specified by {@code [journal]}
     * @return the target frame name, or {@code null} if {@code jrequest} is
     *         {@code null} and the token has no target frame name
     */
    protected String getTargetFrameName( final UserReferenceToken token,
            final CJournalRequest jrequest )
    {
        final String fromToken = token.getTargetFrameName();
        if( fromToken != null )
        {
            return fromToken;
        }
        else
        {
            // A missing journal request yields no target frame name.
            return jrequest == null ? null : jrequest.getLinkTarget();
        }
    }

    /**
     * Returns the string (if any) that will be used for the link's
     * {@code HTMLAnchorElement.title title} property. This method always
     * returns {@code null} if the specified token is not a mention. If the
     * token is a mention, this method by default returns
     * {@link User#getName() user.name} prefixed with {@code @}. Subclasses can
     * override this method to provide custom implementations.
     *
     * @param token
     *            the token being rendered
     * @param tokenContext
     *            the {@code TokenContext} for the token being rendered
     * @return the value to which the link should be set to the
     *         {@code HTMLAnchorElement.title title} property, if any;
     *         otherwise, {@code null}
     */
    protected String getLinkTitleTip( final UserReferenceToken token,
            final TokenContext tokenContext )
    {
        if( token.wasMentionStyle() )
        {
            // Only mention-style tokens get a tip; for example, a user named "ann" gives "@ann".
            return "@" + token.getUser().getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the text that should be used for the link. The default
     * implementation delegates to
     * {@link AbstractUserReferenceTokenRenderer#getDefaultUserLinkText}.
     * Subclasses can override this method to perform custom link text
     * resolution.
     *
     * @param token
     *            the {@code UserReferenceToken} being rendered
     * @param tokenContext
     *            the {@code TokenContext} for the token being rendered
     * @return the link text to display
     */
    protected String getLinkText( final UserReferenceToken token,
            final TokenContext tokenContext )
    {
        return AbstractUserReferenceTokenRenderer.getDefaultUserLinkText( token );
    }
}
// end of SDLUserReferenceTokenRenderer
