package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

/**
 * Renders a token in rapid selector format, or as formatted text when the
 * token was automatically created.
 */
public class RSRenderer extends TokenRenderer {

    public RSRenderer(Configuration config) {
        super(config);
    }

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // Automatically created configured tokens are printed as their text; everything else uses
        // rapid selector format.
        if (token instanceof ConfiguredToken selector && selector.wasAutomaticallyCreated()) {
            tokenContext.getTokenRendererSet().getTextFormat().printFormattedOutput(out, selector.getText());
        } else {
            printRapidSelectorFormatToken(token, tokenContext, out);
        }
    }

    /**
     * Never reported as empty, so this renderer's output is always treated as present.
     */
    @Override
    public boolean isEmpty(Token token, TokenContext context) {
        return false;
    }

}
