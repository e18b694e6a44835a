/*
 * Renders label tokens as bracketed rapid selector text for text editing and passes every other
 * token to the RSRenderer base. A label is skipped when it isn't attached to an item, or when
 * permission checking is requested and the current security context denies reading it. The
 * FULLY_QUALIFY_LABELS render option chooses between a fully qualified name and one relative to
 * the current project.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.token.LabelToken;
import com.bralatix.sdk.token.RSRenderer;
import com.bralatix.sdk.token.RenderOption;
import com.bralatix.sdk.token.StandardInlineLabelRenderingOption;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;
import java.util.Set;

import tsi.sdk.Context_;

@Deprecated
public class LabelForTextEdit
    extends RSRenderer
{

    private static final void printLabel
	(
	    final TokenContext tokenContext
	    , final LabelToken token
	    , final PrintWriter out
	)
    {
	if (tokenContext.getItemId() == 0) {
	    // don't render a label that isn't attached to an item
	    return;
	}

	final Set<? extends RenderOption> options = tokenContext.getRenderOptions();
	
	final LabelName labelName = token.getLabelName();

	// Permission is checked only when CHECK_LABEL_PERMISSION is among the render options; without
	// it every attached label is printed.
	if (
	    options.contains(StandardInlineLabelRenderingOption.CHECK_LABEL_PERMISSION)
	    &&
	    !checkLabelPermissionQ(tokenContext, labelName)
	) {
	    return;
	}

	final String catstr;
	if (options.contains(StandardInlineLabelRenderingOption.FULLY_QUALIFY_LABELS)) {
	    catstr = labelName.getRapidSelectorFormat();
	}
	else {
	    catstr = labelName.getRapidSelectorFormat(tokenContext.getTractionId().getProject());
	}

	// No spaces are printed inside the brackets, so the output is "[[name]]".
	out.print("[[");
	out.print(catstr);
	out.print("]]");
    }

    private static final boolean checkLabelPermissionQ(final TokenContext tokenContext, final LabelName labelName) {
	final Context_ ctx = (Context_) tokenContext.getContext();
	// Without a context there is no security manager to ask, so the label is allowed.
	if (ctx == null) {
	    return true;
	}

	return ctx.security().checkReadLabelQ(labelName);
    }

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
	if (token instanceof LabelToken) {
	    printLabel(tokenContext, (LabelToken) token, out);
	} else {
	    super.render(token, tokenContext, out);
	}
    }

    public LabelForTextEdit(final Configuration config) {
	super(config);
    }
}
