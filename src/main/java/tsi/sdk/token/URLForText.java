/*
 * Writes a URL token's raw URL as plain text, with no scheme handling or shortening. Tokens that
 * are not URL tokens, and null URLs, produce no output, yet isEmpty always reports false.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.URLToken;

import java.io.PrintWriter;

/**
 * Renders a URL token as text.
 */
public final class URLForText extends TokenRenderer {

    public URLForText(Configuration config) {
        super(config);
    }

    @Override public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        URLToken urlToken = getSupportedTokenType(token, tokenContext, URLToken.class);
        if (urlToken == null) {
            return;
        }
        String url = urlToken.getURL();
        if (url != null) {
            out.print(url);
        }
    }

    @Override public final boolean isEmpty(Token token, TokenContext tokenContext) {
        return false;
    }
}
