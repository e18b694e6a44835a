/*
 * A text token whose getText is the stored rapid-selector text. It replaces the base's plain
 * formatting in both rapid-selector methods with TextTokenRenderer, which applies this token's
 * getFormat together with the context's output text format. Both overrides are final.
 */
package tsi.render;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TextTokenRenderer;
import com.bralatix.sdk.token.TokenContext;

public abstract class HasTextToken extends HasRapidSelectorTextToken implements TextToken
{
	public HasTextToken(String rsText)
	{
		super(rsText);
	}

	@Override
	public final String getText()
	{
		return rsText;
	}

	@Override
	public final String getRapidSelectorFormat(TokenContext tokenContext)
	{
		return TextTokenRenderer.getFormattedText(this.getFormat(), tokenContext.getOutputTextFormat(), this.rsText);
	}
	
	@Override
	public final boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out)
	{
		TextTokenRenderer.renderText(out, this.getFormat(), tokenContext.getOutputTextFormat(), this.rsText);
		// Like the base version, it returns true after writing.
		return true;
	}

}
