/*
 * A token base where the item token serves as its own SDK token, and whose rapid-selector output
 * is the subclass's raw text passed through the context's output text format.
 */
package tsi.render;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

public abstract class AbstractSimpleRapidSelectorTextToken extends RenderableItemToken implements Token
{
	@Override
	public String getRapidSelectorFormat(TokenContext tokenContext)
	{
		return tokenContext.getOutputTextFormat().getFormattedOutput(getRawRapidSelectorText());
	}
	
	@Override
	public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out)
	{
		tokenContext.getOutputTextFormat().printFormattedOutput(out, getRawRapidSelectorText());
		// Always reports success once the formatted text has been printed.
		return true;
	}
	
	protected abstract String getRawRapidSelectorText();
	
	/**
	 * Final, so RenderableItemToken.render and isEmpty always hand this same object to the
	 * renderer.
	 */
	@Override
	protected final Token asToken(TsiDbItemRenderer rend)
	{
		return this;
	}
}
