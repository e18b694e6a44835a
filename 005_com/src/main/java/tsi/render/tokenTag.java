/*
 * Markup token that holds a tag string. It declares HTML format, reports itself as markup, has no
 * properties, is named "markup", and is drawn by the renderer set's markup renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

public class tokenTag
  extends HasTextToken
  implements TextToken
{
    public tokenTag(String tagString)
    {
        super(tagString);
    }

    @Override
    public String getProperty(String name)
    {
        return null;
    }

    @Override
    public String[] getPropertyNames()
    {
        return new String[0];
    }

    @Override
    public String getName()
    {
        return "markup";
    }

    @Override
    public TextFormat getFormat()
    {
        return TextFormat.HTML;
    }

    @Override
    public final boolean isMarkup()
    {
        return true;
    }

    @Override
    protected final TokenRenderer getTokenRenderer(final TsiDbItemRenderer rend)
    {
        return rend.getTokenRendererSet().getMarkupRenderer();
    }
}
