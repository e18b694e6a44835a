package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

/**
 * Renderer used to generate output for user reference tokens. 
 * <p>
 * This is the renderer used when outputting text.
 * 
 *
 */
public final class UserReferenceForText extends AbstractUserReferenceTokenRenderer
{
    public UserReferenceForText(final Configuration config)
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
        // Same output as the fulltext renderer: only the default user link text.
        out.print(getDefaultUserLinkText(token));
    }
    
}
