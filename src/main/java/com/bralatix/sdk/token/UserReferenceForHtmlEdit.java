package com.bralatix.sdk.token;

import com.jaxo.traction.Mention;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TextFormat;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Renderer used to generate output for user reference tokens. 
 * <p>
 * This is the renderer used to generate the output for HTML editing.
 * 
 *
 */
public final class UserReferenceForHtmlEdit extends SDLUserReferenceTokenRenderer
{
    public UserReferenceForHtmlEdit(final Configuration config)
    {
        super(config);
    }

    static final void renderMentionStyleForEdit(final User user, final PrintWriter out)
    {
        /* '@' followed by the user name in mention format */
        
        out.print('@');
        final String userName = user.getName();
        out.print(Mention.getAfterAtUserNameFormat(userName));
    }

    @Override
    protected final void renderUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out)
    {
        // Mention style is checked first, so mentions inside titles still render as '@' mentions.
        if ( token.wasMentionStyle() )
        {
            renderMentionStyleForEdit(token.getUser(), out);
        }
        else if ( tokenContext.isTitle() )
        {
            token.printRapidSelectorFormat(tokenContext, out);
        }
        else
        {
            super.renderUserReferenceToken(token, tokenContext, out);
        }
    }

    @Override
    protected final boolean modifyScopeForValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final Scope scope)
    {
        // The default scope values are applied first; the "fullrs", "rs" and "showdispname" values
        // saved below overwrite them.
        defaultModifyScopeForValidUserReferenceToken(token, tokenContext, scope);
        
        final String exprToken;
        
        /* "fullrs" and "rs" both get the rapid selector format, rendered as text and wrapped in double brackets */
        try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY))
        {
            exprToken = "[[ " + token.getRapidSelectorFormat(tokenContext) + " ]]";
        }

        SimpleProperties.saveString(scope, "fullrs", exprToken);
        SimpleProperties.saveString(scope, "rs", exprToken);
        
        /* Show the display name only when the token has no label */
        SimpleProperties.saveBoolean(scope, "showdispname", StringUtils.isBlank(token.getLabel()));
        
        // Always returns true, so the scope change is always applied.
        return true;
    }
    
}
