package tsi.sdk.token;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.TextFormat;

import java.io.PrintWriter;

import tsi.util.RsExpressionUtil;

/**
 * This {@linkplain TokenRenderer} will generate the HTML output for a
 * {@linkplain ReferenceToken} for an editable document in the editor.
 * <p>
 * <b>Note:</b>This renderer is only valid to use with the HTML edit locale.
 */
public class ReferenceForHtmlEdit extends ReferenceForHtml
{
	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		if (context.getJournalRequest().getShowLinks())
		{
			if (context.isTitle())
			{
				token.printRapidSelectorFormat(context, out);
			}
			else
			{
				super.render(token, context, out);
			}
		}
	}

	@Override
	public boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return false;

		if (!super.modifyScope(token, context, scope))
			return false;

		String rs;
		// The rapid selector is produced as plain text so no markup ends up inside the stored
		// strings; the resource restores the previous format on close.
		try (Resource formatChange = context.changeOutputTextFormat(TextFormat.TEXT_ONLY))
		{
			rs = token.getRapidSelectorFormat(context);
		}

		// fullrs wraps the selector in double brackets with single spaces, for example "[[ abc
		// ]]", while rs keeps it bare.
		SimpleProperties.saveString(scope, "fullrs", "[[ " + rs + " ]]");
		SimpleProperties.saveString(scope, "target", refToken.getTargetFrameName());
		SimpleProperties.saveString(scope, "rs", rs);
		String label = refToken.getLabel();
		// The label decides the showtitle and showid flags read by the edit template.
		storeLabelTransclusionProperties(scope, label);

		return true;
	}

	public static void storeLabelTransclusionProperties(Scope scope, String label)
	{
		// These properties represent whether or not to show the title and/or the ID according
		// to the transclusion suffix values.
		SimpleProperties.saveBoolean(scope, "showtitle", RsExpressionUtil.showTitle(label));
		// Both flags are always saved so the template never sees stale values from an outer scope.
		SimpleProperties.saveBoolean(scope, "showid", RsExpressionUtil.showId(label));
	}
}
