/*
 * Produces plain text for full-text use from an image token: its specified URL and alt text, each
 * trimmed to null, joined by a space. Tokens that are not supported image tokens produce no output
 * and count as empty.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class ImageForFulltext extends TokenRenderer {

    @Override
    public void render(Token token, TokenContext tok, PrintWriter out) {
        ImageToken imageToken = getSupportedTokenType(token, tok, ImageToken.class);
        if (imageToken != null) {
            // The join appends to the writer through an IO-failing operation, so it runs inside
            // runIOOperationSafe as a lambda.
            IOUtil.runIOOperationSafe(() -> {
                StringUtil.JOINER_SPACE.appendTo(out,
                                      StringUtils.trimToNull(imageToken.getSpecifiedURL()),
                                      StringUtils.trimToNull(imageToken.getAlt()));
            });
        }
    }

    @Override
    public boolean isEmpty(Token token, TokenContext tok) {
        ImageToken imageToken = getSupportedTokenType(token, tok, ImageToken.class);
        if (imageToken == null) {
            return true;
        }
        // Empty when both the URL and the alt are blank (null, empty or whitespace only); the
        // double negation reads as "neither is non-blank".
        if (!StringUtils.isNotBlank(imageToken.getSpecifiedURL())
              && !StringUtils.isNotBlank(imageToken.getAlt())) {
            return true;
        }
        return false;
    }

}
