/*
 * Error token whose text is the source to show for a failed parse: the original expression, or the
 * bad token when no expression is known. It has no properties, uses plain-text format and is drawn
 * by the error renderer.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.TextFormat;

import java.util.Set;

public class tokenErr
	extends HasTextToken
{
	/**
	 * Prefers originalRsExpression. With badRsToken "/x" and a null expression it returns "/x",
	 * and when both are null it returns null.
	 */
	public static final String getOriginal(boolean lcl, String errorType, String badRsToken,
		String originalRsExpression)
	{
		if (badRsToken == null) {
			return originalRsExpression;
		}
		if (originalRsExpression == null) {
			return badRsToken;
		}
		return originalRsExpression;
	}

	public tokenErr(boolean lcl, String errorType, String badRsToken,
		String originalRsExpression)
	{
		// The chosen original text becomes the token text through the superclass constructor.
		super(getOriginal(lcl, errorType, badRsToken, originalRsExpression));
	}

	@Override
	public String getProperty(String name) { return null; }
	@Override
	public Set<String> getPropertyNames() { return ImmutableSet.of(); }

	@Override
	public String getName() { return "error"; }

	@Override
	public TextFormat getFormat() { return TextFormat.TEXT_ONLY; }

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getErrorRenderer();
	}
}
