/*
 * Turns a reference to a traction entry into a token that serves as its own Token. The constructor
 * breaks a TsiDbTractionId into fqid, type, sub id and optional preview info. getTarget later
 * rebuilds the id from those parts through atoms(). Property lookups check the fixed names title,
 * label, target and targetastyped first, then fall back to the attribute map. Rendering goes to
 * the renderer set's reference renderer.
 */
package tsi.render;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.JavaUtil;

import core.traction.journal.atom.PreviewInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tsi.atom.TsiDbTractionId;
import tsi.util.RsExpressionUtil;

public class tokenTractionReference extends RenderableItemToken implements ReferenceToken {
	
	private final long fqid;
	private final int idType;
	private final int subId;
	private final PreviewInfo preview;
	private final String labelText;
	private final String urlstr;
	private final boolean isTitle;
	private final Map<String,String> properties;

	public tokenTractionReference(TsiDbTractionId id, String labelText, String urlstr, boolean isTitle,Map<String,String> properties) {
		this.fqid = id.getFqid();
		this.idType = id.getType();
		this.subId = id.getId();
		this.preview = id.getPreviewInfo();
		this.labelText = labelText;
		this.urlstr = urlstr;
		this.isTitle = isTitle;
		this.properties = immutableCopy(properties);
	}

	@Override
	public String getName() {
		return "reference";
	}

	@Override
	public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
		return RsExpressionUtil.printReferenceTokenRapidSelectorFormat(this, tokenContext, out, getProperties());
	}

	private final Map<String,String> getProperties() {
		return this.properties;
	}

	@Override
	public String getProperty(String name) {
		// With case null, a null name returns null instead of throwing the NullPointerException
		// that a plain string switch would raise.
		switch (name) {
		case null:
			return null;
		case "title":
			return NativeTypeConversion.booleanToString(isTitle);
		case "label":
			return getLabel();
		case "target":
			// This is the resolved TractionId in string form, which can differ from the attribute
			// map's own "target" key that getTargetFrameName reads.
			return getTarget().toString();
		case "targetastyped":
			return getTargetAsTyped();
		default:
			// Any other name is looked up in the attribute map, so a map key named title, label,
			// target or targetastyped is hidden behind the fixed answers above.
			return this.properties.get(name);
		}
	}

	@Override
	public String[] getPropertyNames() {
		// A HashSet gives the names in no set order, and label is listed only when a label text
		// exists.
		final Set<String> ret = new HashSet<>();
		ret.add("title");
		if (this.labelText != null) ret.add("label");
		ret.add("target");
		ret.add("targetastyped");
		if (this.properties != null)
			ret.addAll(this.properties.keySet());
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public TractionId getTarget() {
		// Without preview info the plain id is rebuilt; with it, atoms() builds a preview id that
		// carries that info.
		if (this.preview == null) {
			return atoms().getId(this.fqid, this.subId, this.idType);
		}
		else {
			return atoms().getPreviewId(this.fqid, this.subId, this.idType, this.preview);
		}
	}

	@Override
	public TranscludeOption getTranscludeOption() {
		return RsExpressionUtil.getTranscludeOptionFromLabelText(getLabel());
	}

	@Override
	public String getTargetAsTyped() {
		final StringBuilder buff = new StringBuilder();
		buff.append(this.urlstr);
		// Worked cases for urlstr "abc" and subId 5: type 2 gives "abc@5", type 3 gives "abc.05",
		// any other non-zero type gives "abc5", and type 0 or subId -1 gives just "abc".
		if (this.idType != 0 && this.subId != -1) {
			if (this.idType == 2) {
				buff.append('@');
			}
			else if (this.idType == 3) {
				buff.append(".0");
			}
			buff.append(this.subId);
		}
		return buff.toString();
	}

	@Override
	public String getTargetFrameName() {
		// Reads the raw "target" attribute, not getProperty, whose "target" case returns the
		// resolved id instead.
		return (this.properties != null) ? this.properties.get("target") : null;
	}

	@Override
	public String getLabel() {
		return this.labelText;
	}

	public boolean isTitle() {
		return this.isTitle;
	}

	@Override
	protected final Token asToken(TsiDbItemRenderer rend) {
		return this;
	}

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getReferenceRenderer();
	}

	@Override
	public int getApproximateByteSize() {
		// A fixed base of 196 plus approximate sizes of the label, the url text and the attribute
		// map.
		int ret = 196;
		ret += JavaUtil.getApproximateInternalByteSize(this.labelText);
		ret += JavaUtil.getApproximateInternalByteSize(this.urlstr);
		ret += JavaUtil.getApproximateInternalByteSize(this.properties);
		return ret;
	}

}
