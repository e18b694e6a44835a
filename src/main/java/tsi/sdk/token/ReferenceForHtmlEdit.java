/*
 * Adapts the HTML reference renderer for the editing screen. render prints only when the journal
 * request shows links: titles get bare rapid-selector text, and everything else goes through the
 * parent's SDL rendering. modifyScope runs the parent chain first, which adds the link data. It
 * then stores the expression built in text-only format both bracketed and bare, along with the
 * target frame name and the showtitle/showid flags derived from the label.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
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
 * A renderer class for reference tokens to produces text for the editing screen.
 *
 */
public class ReferenceForHtmlEdit extends ReferenceForHtml {

	/**
	 * Constructor.
	 *
	 * @param config
	 *            The configuration for the rendering process.
	 */
	public ReferenceForHtmlEdit(Configuration config) {
		super(config);
	}

	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// With links hidden nothing is printed, not even for titles.
		if (tokenContext.getJournalRequest().getShowLinks()) {
			if (tokenContext.isTitle()) {
				token.printRapidSelectorFormat(tokenContext, out);
				return;
			}
			super.render(token, tokenContext, out);
		}
	}

	@Override
	public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
		final ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
		// Stops with false for non-reference tokens or when the parent declines, so no edit
		// properties are added.
		if (refToken == null || ! super.modifyScope(token, tokenContext, scope)) {
			return false;
		}

		final String expr;
        // Text-only output applies only while the expression is built; closing the Resource
        // restores the earlier format.
        try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
				expr = token.getRapidSelectorFormat(tokenContext);
		}

		// fullrs holds the expression wrapped in brackets, while rs below holds the same text
		// bare.
		SimpleProperties.saveString(scope, "fullrs", "[[ " + expr + " ]]");
		SimpleProperties.saveString(scope, "target", refToken.getTargetFrameName());
        
		// The RS expression without brackets
		SimpleProperties.saveString(scope, "rs", expr);
        final String label = refToken.getLabel();
        
		// Whether the label asks to show the target's title and id
		ReferenceForHtmlEdit.storeLabelTransclusionProperties(scope, label);
		return true;
	}
	
    /**
     * Public and static so that any renderer can write both label flags into its own scope; the
     * flags come only from the label text.
     */
    public static void storeLabelTransclusionProperties(final Scope scope, final String label) {
        SimpleProperties.saveBoolean(scope, "showtitle", RsExpressionUtil.showTitle(label));
        SimpleProperties.saveBoolean(scope, "showid", RsExpressionUtil.showId(label));
    }

}
