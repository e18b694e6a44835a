package com.bralatix.sdk.token;

import com.bralatix.sdk.util.TextFormat;

/**
 * A render token that carries text.
 */
public interface TextToken extends Token
{

    /**
     * Returns the rendered text.
     */
    public String getText();

    /**
     * Returns the format of the value returned by {@link #getText()}.
     *
     */
    public TextFormat getFormat();

    /**
     * Returns {@code true} if the value of {@link #getText()} is markup.
     * The default implementation simply returns {@code true} if
     * {@link #getFormat()} returns {@link TextFormat#HTML}.
     *
     */
    public default boolean isMarkup()
    {
        // Only HTML counts as markup; TEXT_ONLY_FOR_HTML does not.
        if( getFormat() == TextFormat.HTML )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
// end of TextToken
