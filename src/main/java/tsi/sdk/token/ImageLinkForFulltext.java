/*
 * Renders an image token for full-text output as its link URL, label, image URL and alt text,
 * separated by single spaces. Tokens that are not image tokens produce no output, yet isEmpty
 * always reports false.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

public class ImageLinkForFulltext extends TokenRenderer
{
    public ImageLinkForFulltext(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        final ImageToken imageToken = getSupportedTokenType(token, tokenContext, ImageToken.class);
        if (imageToken == null)
        {
            return;
        }
        
        intoWriter.print(imageToken.getLinkURL(tokenContext));
        intoWriter.print(' ');
        intoWriter.print(imageToken.getLabel());
        intoWriter.print(' ');
        intoWriter.print(imageToken.getTarget(tokenContext).getUrl());
        intoWriter.print(' ');
        // Values are printed as they are, so a null label or alt appears as the text "null".
        intoWriter.print(imageToken.getAlt());
    }
    
    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
        return false;
    }
}
