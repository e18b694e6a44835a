package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

/**
 * Renderer used to generate output for user reference tokens. 
 * <p>
 * This is the renderer used to generate the output for text editing.
 * 
 *
 */
public final class UserReferenceForTextEdit extends AbstractUserReferenceTokenRenderer
{
    public UserReferenceForTextEdit(final Configuration config)
    {
        super(config);
    }

    @Override
    public boolean isEmpty(final Token token, final TokenContext context)
    {
        /* Never empty, so the token is always written out for editing. */
        return false;
    }

    @Override
    protected final void renderInvalidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out)
    {
        // Invalid references are written back in rapid selector form so the editor keeps the
        // original text.
        printRapidSelectorFormatToken(token, tokenContext, out);
    }

    @Override
    protected final void renderValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out)
    {
        // Mentions keep their '@' form here, the same as in HTML editing. Everything else is
        // written in rapid selector form.
        if ( token.wasMentionStyle() )
        {
            UserReferenceForHtmlEdit.renderMentionStyleForEdit(token.getUser(), out);
        }
        else
        {
            printRapidSelectorFormatToken(token, tokenContext, out);
        }
    }
}
