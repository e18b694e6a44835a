/*
 * Error token holding the rapid-selector text that could not be handled. The text is shown as
 * plain text through the renderer set's error renderer, and the token has no properties and the
 * name "error".
 */
package tsi.render;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

public class tokenErr extends HasTextToken
{
	/**
	 * Keeps the original expression when present, otherwise the bad token, and gives null if both
	 * are null. For example, ("b", "a b c") gives "a b c" and ("b", null) gives "b".
	 */
	public static final String getOriginal(boolean lcl, String errorType, String badRsToken, String originalRsExpression)
	{
		if (badRsToken == null) {
			return originalRsExpression;
		}
		if (originalRsExpression == null) {
			return badRsToken;
		}
		return originalRsExpression;
	}
	
	public tokenErr(boolean lcl, String errorType, String badRsToken, String originalRsExpression)
	{
		// The chosen text is stored as is, without a slash prefix.
		super(getOriginal(lcl, errorType, badRsToken, originalRsExpression));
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
		return "error";
	}
	
	@Override
	public TextFormat getFormat()
	{
		return TextFormat.TEXT_ONLY;
	}
	
	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getErrorRenderer();
	}
}
