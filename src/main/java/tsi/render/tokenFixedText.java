/*
 * Final token for literal text, kept as given with no escape prefix. It has no properties, uses
 * the TEXT_ONLY_FOR_HTML format and is drawn by the text renderer.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

import java.util.Set;

public final class tokenFixedText
	extends HasTextToken
{
	public tokenFixedText(String text)
	{
		super(text);
	}

	@Override
	public final String getProperty(String name) { return null; }
	@Override
	public final Set<String> getPropertyNames() { return ImmutableSet.of(); }

	@Override
	public final String getName() { return "text"; }

	@Override
	public final TextFormat getFormat() { return TextFormat.TEXT_ONLY_FOR_HTML; }

	/**
	 * The debug string includes the length, so "ab" gives "tokenFixedText[2:ab]".
	 */
	@Override
	public final String toString() { return "tokenFixedText[" + rsText.length() + ":" + rsText + "]"; }

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getTextRenderer();
	}
}
