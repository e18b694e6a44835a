package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * renderers a token as a fixed piece of static text, configured by the <code>text</code> property in the
 * text format given by the <code>format</code> property.
 */
public final class StaticTextRenderer extends TokenRenderer {

    /*
     * configuration properties
     */

    /**
     * text to renderer
     */
    private static final String PROP_NAME_TEXT = "text";

    /**
     * format for the configured text
     * 
     * @see TextFormat
     */
    private static final String PROP_NAME_FORMAT = "format";

    /*
     * fields
     */

    /**
     * cached reference to the text format to use.
     */
    private final TextFormat format;

    /**
     * create an instance.
     * 
     * @param config configuration for the current instance
     */
    public StaticTextRenderer(Configuration config) {
        super(config);

        // validate that the text property is supplied, even though the property isn't used at construction.
        getRequiredProperty(config, PROP_NAME_TEXT);

        // get the format for the text...
        this.format = ObjectsUtil.enumFromString(TextFormat.class, config.getProperty(PROP_NAME_FORMAT), TextFormat.TEXT_ONLY);
    }

    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {

        // convert the configured text from its format to the output text format.
        TextTokenRenderer.renderText(out, this.format, tokenContext.getOutputTextFormat(), getConfiguredText());
    }

    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {

        // blank text is empty.
        if (StringUtils.isBlank(getConfiguredText())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get the configured text at render time.
     * 
     * @return configured text
     */
    private final String getConfiguredText() {
        return getConfiguration().getProperty(PROP_NAME_TEXT);
    }
}
