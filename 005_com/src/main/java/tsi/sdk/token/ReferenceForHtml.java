package tsi.sdk.token;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;
import java.util.function.Supplier;

/**
 * This {@linkplain TokenRenderer} will generate the HTML output for a
 * {@linkplain ReferenceToken}.
 */
public class ReferenceForHtml extends SDLTokenRenderer
{
	/**
	 * Retrieve the link representation of a {@linkplain ReferenceToken}.
	 *
	 * @param token The token to resolve on the context.
	 * @param context The token representation from which to retrieve the linkData.
	 * @param scope The scope into which the renderer will store other link properties.
	 */
	public static final LinkData getLinkData(ReferenceToken token, TokenContext context,
		Scope scope)
	{
		// Label fallback and output format come from getLinkOptions, so the HTML and text
		// renderers resolve links the same way.
		return LinkData.createInstanceForReferenceToken(token, context,
				getLinkOptions(token, context, scope));
	}

	public static final LinkData.LinkOptions getLinkOptions(Token token, TokenContext context,
		Scope scope)
	{
		// The label supplier is lazy, so the rapid selector format is only computed if LinkData
		// needs a default label.
		return LinkData.getDefaultLinkOptions(scope, getDefaultLabelProvider(token, context),
				context.getOutputTextFormat());
	}

	public static final Supplier<String> getDefaultLabelProvider(Token token, TokenContext context)
	{
		// For TractionViews, the supplied label will be the filled in rapid selector format.
		return () -> token.getRapidSelectorFormat(context);
	}

	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		// With links turned off in the journal request nothing is rendered, not even a plain
		// label.
		if (context.getJournalRequest().getShowLinks())
			super.render(token, context, out);
	}

	/**
	 * Sets variables in the Scope about the reference and generates links.
	 *
	 * @param token The reference token for which to set the scope variables.
	 * @param context The context under which we are to resolve the reference.
	 * @param scope The scope of the renderer.
	 * @return true if this renderer represents a reference we know about.
	 */
	@Override
	public boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		// Non-reference tokens leave the scope untouched and report false so the renderer is
		// skipped.
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return false;

		// The parent scope setup must succeed before link properties are added on top of it.
		if (!super.modifyScope(token, context, scope))
			return false;

		// Link properties are written into the same scope the SDL template will read.
		getLinkData(refToken, context, scope).modifyScope(scope);

		return true;
	}

	@Override
	public boolean isEmpty(Token token, TokenContext context)
	{
		// We want to render something even if the reference is broken for display in the
		// appropriate context.  This implementation will always render something.
		return false;
	}
}
