/*
 * Renders user reference tokens for HTML editing. Mention-style references print as an @ name,
 * references inside a title print their rapid selector format, and the rest go to the parent
 * renderer. For valid references it also writes the bracketed selector expression and a
 * display-name flag into the scope.
 */
package tsi.sdk.token;

import com.jaxo.traction.Mention;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.UserReferenceToken;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class UserReferenceForHtmlEdit
    extends SDLUserReferenceTokenRenderer
{

    protected static final void renderMentionStyleForEdit(
            User u,
            PrintWriter out )
    throws IOException
    {
        out.print("@");
        final String userName = u.getName();

        // The user name is passed through Mention's after-@ format rather than printed raw.
        out.print( Mention.getAfterAtUserNameFormat(userName));
    }

    /**
     * Mostly just never markup existing contents of links
     */
    @Override
    protected final void renderUserReferenceToken(
            UserReferenceToken t,
            TokenContext tc,
            PrintWriter out )
    throws IOException
    {
        // Mention style is checked before title, so a mention-style reference inside a title still
        // prints as @name.
        if( t.wasMentionStyle()) {
            renderMentionStyleForEdit( t.getUser(), out );
        } else if( tc.isTitle()){

            String rapidSelectorFormat = t.getRapidSelectorFormat();
            renderDefaultRapidSelectorFormat( rapidSelectorFormat, out );

        } else {
            super.renderUserReferenceToken(t, tc, out);
        }
    }

    @Override
    protected final boolean modifyScopeForValidUserReferenceToken(
            UserReferenceToken t,
            TokenContext tc,
            Scope currentScope )
    {
        defaultModifyScopeForValidUserReferenceToken( t, tc, currentScope );

        // A selector format of x gives "[[ x ]]", saved under both fullrs and rs.
        final String exprToken = "[[ " + t.getRapidSelectorFormat() + " ]]";

        SimpleProperties.saveString( currentScope, "fullrs", exprToken );
        SimpleProperties.saveString( currentScope, "rs", exprToken );

        // showdispname is true when the label is null, empty or whitespace only.
        SimpleProperties.saveBoolean( currentScope, "showdispname",
                StringUtils.isBlank(t.getLabel()));
        return true;
    }
}
