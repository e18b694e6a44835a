package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

/**
 * Renderer used to generate output for user reference tokens. 
 * <p>
 * This is the renderer used for the full text (fulltext) output.
 * 
 *
 */
public final class UserReferenceForFulltext extends AbstractUserReferenceTokenRenderer
{
    public UserReferenceForFulltext(final Configuration config)
    {
        super(config);
    }

    
    /**
     * Render a token value
     * @param token the valid user reference token being rendered
     * @param tokenContext the token context
     * @param out the output writer
     */
    @Override
    protected final void renderValidUserReferenceToken(final UserReferenceToken token, final TokenContext tokenContext, final PrintWriter out)
    {
        // The fulltext output is only the default link text for the user, with no markup.
        out.print(getDefaultUserLinkText(token));
    }
    
}
