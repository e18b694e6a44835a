/*
 * Token whose rapid-selector text is the given name with a colon in front, so "x" gives ":x". It
 * exposes no properties, reports the name "label", keeps an integer id and renders through the
 * renderer set's label renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenRenderer;

public class tokenCatOn extends HasRapidSelectorTextToken implements Token
{
	private final int catId;
	
	public tokenCatOn(String cat, int catId)
	{
		super(":" + cat);
		this.catId = catId;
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
		return "label";
	}
	
	public int getID()
	{
		return catId;
	}
	
	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getLabelRenderer();
	}
}
