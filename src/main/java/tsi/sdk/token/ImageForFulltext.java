/*
 * Renders an image token as plain full-text content by writing its specified URL and its alt text
 * separated by a space, so that the image's reference and description become indexable words.
 * isEmpty applies the same test as render: it reports empty when the token is not an image token
 * or when both values are blank.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class ImageForFulltext extends TokenRenderer
{
    public ImageForFulltext(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        final ImageToken imageToken = getSupportedTokenType(token, tokenContext, ImageToken.class);
        if (imageToken != null)
        {
            IOUtil.runIOOperationSafe(() ->
            {
                // Each value is trimmed first, and a value that is blank becomes null before the
                // join.
                StringUtil.JOINER_SPACE.appendTo(intoWriter,
                        StringUtils.trimToNull(imageToken.getSpecifiedURL()),
                        StringUtils.trimToNull(imageToken.getAlt()));
            });
        }
    }
    
    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
        final ImageToken imageToken = getSupportedTokenType(token, tokenContext, ImageToken.class);
        if (imageToken == null)
        {
            return true;
        }
        // The token is empty only when both values are blank. For example, a URL of "  " with a
        // null alt gives true, while a non-blank alt alone keeps the token non-empty.
        if (!StringUtils.isNotBlank(imageToken.getSpecifiedURL()) && !StringUtils.isNotBlank(imageToken.getAlt()))
        {
            return true;
        }
        return false;
    }
}
