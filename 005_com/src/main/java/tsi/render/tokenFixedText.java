/*
 * Literal text token that stores the text as given, with no slash prefix, and exposes no
 * properties. It names itself "text", uses the text-only-for-HTML format and renders through the
 * renderer set's text renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

import org.apache.commons.lang3.ArrayUtils;

public final class tokenFixedText extends HasTextToken
{
	public tokenFixedText(String text)
	{
		super(text);
	}
	
	@Override
	public final String getProperty(String name)
	{
		return null;
	}

	@Override
	public final String[] getPropertyNames()
	{
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

	@Override
	public final String getName()
	{
		return "text";
	}
	
	@Override
	public final TextFormat getFormat()
	{
		return TextFormat.TEXT_ONLY_FOR_HTML;
	}

	@Override
	public final String toString()
	{
		// The debug form shows the length first, so "ab" appears as tokenFixedText[2:ab].
		return "tokenFixedText[" + rsText.length() + ":" + rsText + "]";
	}
	
	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getTextRenderer();
	}
}
