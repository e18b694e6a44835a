package tsi.sdk.token;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/* Handle Text tokens for editing.
 */
public class TextForEdit
    extends TokenRenderer
{

  public TextForEdit(Configuration config) {
    super(config);
  }
    /* Render text content.
     */
    @Override
    public void render( final Token token, TokenContext tc, final PrintWriter out )
    {
        // The token must be a TextToken; any other type fails this cast.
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
        // Null or whitespace-only text is empty, matching the plain text renderer.
        return s == null || s.trim().length() == 0;
    }
}
