package tsi.sdk.token;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.FormUtil;

import java.io.PrintWriter;

/**
Renders text with allowances for wrapping additional characters such as slashes.

<div class="desc">

Allows for additional wrapping characters by inserting the HTML wrapping break.

</div>

<div class="settings">

</div>

<div class="props">

<div class="prop">
<span class="propname">wrap_characters</span>
<p>
  Specifies a list of single characters that, if present in this text, 
  should be used as breaking characters.
</p>
<table class="proptable" summary="Property Details">
<tr><th>Default&nbsp;Value</th><td>/.</td></tr>
<tr><th>Required</th><td>No</td></tr>
<tr><th>Sample&nbsp;Values</th><td>&nbsp;</td></tr>
</table>
</div>
</div>

*/

public class WrappingText extends Text
{

  public WrappingText(Configuration config) {
    super(config);
  }
    public static final String PROP_NAME_WRAP_CHARACTERS = "wrap_characters";

    /**
     * Renders the token.
     */
    @Override   
    public void render(Token token, TokenContext tokenContext, PrintWriter out)
    {
        TextToken text = (TextToken) token;
        String content = text.getText();
        
        // Trimmed so spaces around the configured list do not become wrap characters; the default
        // breaks after '/' and '.'.
        String wrap_characters = 
            SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_WRAP_CHARACTERS, "/.").trim();
        String nonSpaceBreak = HtmlUtil.getNonSpaceBreaksHtml(tokenContext.getContext());
        for (int i = 0; i < wrap_characters.length(); i++){
            // Each character is handled separately, so "/." inserts a break after every slash and
            // every dot.
            String c = wrap_characters.substring(i, i+1);
            // The break goes after the character, keeping it at the end of the line that wraps.
            content = FormUtil.findReplace(content, c, c+nonSpaceBreak);
        }
        out.print(content);
    }
}
