/*
 * Marker token built from its rapid-selector text: it has no properties, is named "marker", and is
 * drawn by the renderer set's marker renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenRenderer;

public class tokenMarker
  extends HasRapidSelectorTextToken
  implements Token
{
    public tokenMarker(String text)
    {
        super(text);
    }

    @Override
    public String getProperty(String name)
    {
        // No property name matches, which is consistent with getPropertyNames returning an empty
        // array.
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
        return "marker";
    }

    @Override
    protected final TokenRenderer getTokenRenderer(final TsiDbItemRenderer rend)
    {
        return rend.getTokenRendererSet().getMarkerRenderer();
    }
}
