package tsi.sdk.token;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Emits exactly one space and never reports itself empty, so the space survives empty-content
 * checks.
 */
public class SingleSpace
    extends TokenRenderer
{

  public SingleSpace(Configuration config) {
    super(config);
  }
    /* Render text content.
     */
    @Override
    public void render( final Token token, TokenContext tc, final PrintWriter out )
    {
        out.print( " " );
    }

    /* Test if an entry is effectively "empty".  It is considered empty if it
     * contains no visible content.
     */
    @Override
    public boolean isEmpty( final Token token, TokenContext tc )
    {
        return false;
    }
}
