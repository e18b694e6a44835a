/*
 * Renders a valid user reference for full-text output as the default user link text alone, with
 * nothing printed around it.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.UserReferenceToken;

import java.io.IOException;
import java.io.PrintWriter;

public final class UserReferenceForFulltext
    extends AbstractUserReferenceTokenRenderer
{
    @Override
    protected final void renderValidUserReferenceToken(
            UserReferenceToken t,
            TokenContext tc,
            PrintWriter out )
    throws IOException
    {
        out.print( getDefaultUserLinkText(t));
    }
}
