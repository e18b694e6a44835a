package tsi.sdk.token;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Prints the raw token text unchanged.
 */
public class Text
    extends TokenRenderer
{

  public Text(Configuration config) {
    super(config);
  }
    /* Render text content.
     */
    @Override
    public void render( final Token token, TokenContext tc, final PrintWriter out )
    {
        TextToken t = (TextToken)token;
        out.print( t.getText());
    }

    /* Test if an entry is effectively "empty".  It is considered empty if it
     * contains no visible content.
     */
    @Override
    public boolean isEmpty( final Token token, TokenContext tc )
    {
        TextToken t = (TextToken)token;
        String s = t.getText();
        // Text that is null or only whitespace counts as empty, so blank runs do not make an entry
        // look filled.
        return s == null || s.trim().length() == 0;
    }
}
