/*
 * Extends the HTML view-link renderer for the editor. When links are shown, titles get the
 * bracketed rapid selector text directly and other places use the inherited rendering. modifyScope
 * needs both a ViewToken here and the parent's ReferenceToken scope setup to succeed, then adds
 * bracketed rapid selector values, the link type and the label transclusion flags.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.ViewToken;
import com.bralatix.sdk.util.TextFormat;

import java.io.PrintWriter;

import tsi.util.RsLinkTokenUtil;

/**
 * This {@linkplain TokenRenderer} will generate the HTML output for a
 * {@linkplain ViewToken} for an editable document in the editor.
 * <p>
 * <b>Note:</b>This renderer is only valid to use with the HTML edit locale.
 */
public class TractionViewForHtmlEdit extends TractionViewForHtml
{
	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		if (context.getJournalRequest().getShowLinks())
		{
			if (context.isTitle())
			{
				out.print("[[ ");
				token.printRapidSelectorFormat(context, out);
				out.print(" ]]");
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
		ViewToken viewToken =
			getSupportedTokenType(token, context, ViewToken.class);

		if (viewToken == null)
			return false;

		if (!super.modifyScope(token, context, scope))
			return false;

		String rs;
		// The rapid selector text is computed under the text-only format, which is held only for
		// this try block, so the saved values come from that format.
		try (Resource formatChange = context.changeOutputTextFormat(TextFormat.TEXT_ONLY))
		{
			rs = token.getRapidSelectorFormat(context);
		}

		SimpleProperties.saveString(scope, "fullrs", "[[ " + rs + " ]]");
		// Unlike ReferenceForHtmlEdit, rs here also carries the brackets, so it equals fullrs.
		SimpleProperties.saveString(scope, "rs", "[[ " + rs + " ]]");
		SimpleProperties.saveString(scope, "linkType", RsLinkTokenUtil.LinkType.TRACTION_VIEW.getName());
		String label = viewToken.getLabel();
		ReferenceForHtmlEdit.storeLabelTransclusionProperties(scope, label);

		return true;
	}

	protected boolean linkInTitle()
	{
		return true;
	}
}
