/*
 * Marker token whose text is stored exactly as given, without the '/' prefix added by view and
 * configured tokens. It has no properties and is drawn by the marker renderer.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.Set;

public class tokenMarker
	extends HasRapidSelectorTextToken
	implements Token
{
	public tokenMarker(String text)
	{
		super(text);
	}

	@Override
	public String getProperty(String name) { return null; }
	@Override
	public Set<String> getPropertyNames() { return ImmutableSet.of(); }

	@Override
	public String getName() { return "marker"; }

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getMarkerRenderer();
	}
}
