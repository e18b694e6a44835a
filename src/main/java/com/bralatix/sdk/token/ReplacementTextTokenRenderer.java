package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

/**
 * renderers a token as a fixed piece of text.
 */
public final class ReplacementTextTokenRenderer extends TokenRenderer {

    /*
     * configuration properties
     */

    /**
     * replacement text
     */
    private static final String PROP_NAME_REPLACEMENT_TEXT = "replacement_text";

    /*
     * other fields
     */

    /**
     * replacement value configured for this instance to use. this value is required.
     */
    private final String replacementText;

    /**
     * create a replacement text token renderer instance.
     * 
     * @param configuration configuration
     */
    public ReplacementTextTokenRenderer(Configuration configuration) {
        // The base class is set up before the required property is read; a missing
        // replacement_text fails construction rather than a later render.
        super(configuration);

        // cache the required replacement value property.
        this.replacementText = getRequiredProperty(configuration, PROP_NAME_REPLACEMENT_TEXT);
    }

    /**
     * Output is the same text for every token; the token and its context are ignored.
     */
    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // print the full replacement string.
        out.print(this.replacementText);
    }

    /**
     * Always false, even when the configured text is blank, unlike StaticTextRenderer.
     */
    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {
        // never empty.
        return false;
    }
}
