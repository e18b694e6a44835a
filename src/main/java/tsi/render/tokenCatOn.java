/*
 * Category-on token whose rapid-selector text is ':' followed by the category, so "urgent" becomes
 * ":urgent". It keeps the numeric category id for getID, has no properties, and is drawn by the
 * label renderer.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.Set;

/**
	A 'category on' token (render as a label)
*/
public class tokenCatOn
extends HasRapidSelectorTextToken
implements Token
{
	private final int catId;

	public tokenCatOn(String cat, int catId)
	{
		super(":" + cat);
		this.catId = catId;
	}

	@Override
	public String getProperty(String name) { return null; }
	@Override
	public Set<String> getPropertyNames() { return ImmutableSet.of(); }

	@Override
	public String getName() { return "label"; }

	public int getID() { return catId; }
	
	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getLabelRenderer();
	}
}
