package com.bralatix.sdk.token;

import java.io.PrintWriter;

/**
 * {@link TokenRenderer} that prints the text of automatically created
 * {@link ConfiguredToken}s with the text format, and renders any other token
 * in the rapid selector format.
 */
public class RSRenderer extends TokenRenderer
{
    @Override
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter out)
    {
        // Check for a supported special case:
        if ((token instanceof ConfiguredToken) && ((ConfiguredToken)token).wasAutomaticallyCreated()) {
            // This is a configured token that was automatically created:
            final ConfiguredToken cToken = (ConfiguredToken)token;

            // Print its text with formatting:
            tokenContext.getTokenRendererSet().getTextFormat().printFormattedOutput(out, cToken.getText());
        } else {
            // Use the standard/default implementation for anything else:
            printRapidSelectorFormatToken(token, tokenContext, out);
        }
    }

    /**
     * Always false, so this renderer's output is never treated as empty.
     */
    @Override
    public boolean isEmpty(Token token, TokenContext context)
    {
        // Never empty:
        return false;
    }
}
