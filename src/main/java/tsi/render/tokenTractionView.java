/*
 * A reference token for a view, built entirely by the shared base constructor. It reports no
 * target id and no as-typed target, and takes its transclude option from the label text through
 * RsExpressionUtil.
 */
package tsi.render;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.TranscludeOption;

import java.util.Map;

import tsi.util.RsExpressionUtil;

public class tokenTractionView extends tokenBasicView implements ReferenceToken {

	public tokenTractionView(String label, String rsText,  boolean isTitle,  Map<String, String> properties) {
		super(label, rsText, isTitle, properties);
	}

	@Override
	public String getName() {
		return "view";
	}

	@Override
	public TractionId getTarget() {
		return null;
	}

	@Override
	public TranscludeOption getTranscludeOption() {
		return RsExpressionUtil.getTranscludeOptionFromLabelText(getLabel());
	}

	@Override
	public String getTargetAsTyped() {
		return null;
	}

}
