/*
 * Holds a link's url, label, title flag and attribute map, but is not itself the Token. Each
 * asToken call builds a fresh inner LinkTokenImpl that reads the outer fields.
 * AbstractLinkTokenImpl answers label, url and classname through its own overridable getters and
 * passes every other name to the outer getProperty. This lets tokenWikiLink change the url and
 * label while reusing the attribute lookup. The rapid selector form is "/link url 'label'"
 * followed by the attributes.
 */
package tsi.render;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class tokenURLA extends RenderableItemToken {

	protected final String url;
	protected final String label;
	protected final boolean isTitleItem;
	protected final ImmutableMap<String,String> properties;
	
	/**
	 * A non-static inner class, so every instance reads the url, label and properties of the
	 * tokenURLA that created it.
	 */
	protected abstract class AbstractLinkTokenImpl implements LinkToken {
		@Override
		public String getProperty(String name) {
			return switch (name) {
				case "label" -> getLabel();
				case "url" -> getURL();
				case "classname" -> getClassName();
				// A null name also goes to the outer getProperty, which returns null for it.
				case null, default -> tokenURLA.this.getProperty(name);
			};
		}
		@Override
		public String[] getPropertyNames() {
			// Joins the outer names with label, url and classname; the HashSet drops the
			// duplicates url and label, and the order is not fixed.
			final Set<String> ret = new HashSet<>(Arrays.asList(tokenURLA.this.getPropertyNames()));
			ret.addAll(Arrays.asList(new String[]{"label","url","classname"}));
			return ret.toArray(new String[ret.size()]);
		}
		@Override
		public String getTargetFrameName() {
			return tokenURLA.this.getProperty("target");
		}
		@Override
		public Map<String, String> getAttributes() {
			// Every wrapper hands back the same outer attribute map instance.
			return tokenURLA.this.properties;
		}
	}
    
	private final class LinkTokenImpl extends AbstractLinkTokenImpl {
    	public LinkTokenImpl() {
			super();
		}
		@Override
		public final String getName() {
			return "link";
		}
		@Override
		public final boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
			// The writer can throw IOException, so it runs through IOUtil.runIOOperationSafe on
			// the output that applyOutputTextFormat produces; the method returns true in every
			// case.
			IOUtil.runIOOperationSafe(()->printRapidSelectorFormatImpl(tokenContext.applyOutputTextFormat(out)));
			return true;
		}
		@Override
		public final String getRapidSelectorFormatNoText(TokenContext tokenContext) {
			final StringBuilder buff = new StringBuilder();
			// Builds the same form as printRapidSelectorFormat but into a StringBuilder, using the
			// variant that leaves out the label.
			IOUtil.runIOOperationSafe(()->printRapidSelectorFormatNoTextImpl(tokenContext.applyOutputTextFormat(buff)));
			return buff.toString();
		}
		@Override
		 public final String getClassName() {
			return "defaultlink";
		}
    	@Override
		public final String getURL() {
			return tokenURLA.this.url;
		}
		@Override
		public final String getURL(TractionUrlGenerator urlgen) {
            // Hands the stored url to TractionUrlGenerator.fullyQualify together with the given
            // generator.
            return TractionUrlGenerator.fullyQualify(urlgen, getURL());
		}
       	@Override
		public final String getLabel() {
			return tokenURLA.this.label;
		}
    }
    
	public tokenURLA(String url, String label, boolean isTitleItem, Map<String,String> properties) {
		this.url = url;
		this.label = label;
		this.isTitleItem = isTitleItem;
		this.properties = immutableCopy(properties);
	}
	
	@Override
	public String getProperty(String name) {
		switch (name) {
		case null: return null;
		case "url" : return this.url;
		case "label" : return this.label;
		case "title" : return NativeTypeConversion.booleanToString(this.isTitleItem);
		default : return this.properties.get(name);
		}
	}

	@Override
	public String[] getPropertyNames() {
		// Attribute keys come first in map order, then url, then label only when one is set, then
		// title.
		final Set<String> ret = new LinkedHashSet<>(this.properties.keySet());
		ret.add("url");
		if (this.label != null) ret.add("label");
		ret.add("title");
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public int getApproximateByteSize() {
        // A fixed base of 4 + 8 + 4 = 16 bytes, plus approximate sizes of the url, the label and
        // the attribute map.
        int ret = 4 + 8 + 4;
        ret += JavaUtil.getApproximateInternalByteSize(this.url);
        ret += JavaUtil.getApproximateInternalByteSize(this.label);
        ret += JavaUtil.getApproximateInternalByteSize(this.properties);
		return ret;
	}

	@Override
	protected Token asToken(TsiDbItemRenderer rend) {
		// A new wrapper is built on every call and nothing is cached.
		return new LinkTokenImpl();
	}

	@Override
	protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getLinkRenderer();
	}
	
	private final void printRapidSelectorFormatImpl(Appendable formattedOut) throws IOException {
		formattedOut.append("/link ");
		formattedOut.append(this.url);
		// A null or empty label is left out, so url "page.html" with label "Home" prints "/link
		// page.html 'Home'" and then the attributes, while an empty label prints just "/link
		// page.html".
		if (StringUtils.isNotEmpty(this.label)) {
			formattedOut.append(" '");
			TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, this.label);
			formattedOut.append('\'');
		}
		TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, this.properties);
	}
	
	private final void printRapidSelectorFormatNoTextImpl(Appendable formattedOut) throws IOException {
		formattedOut.append("/link ").append(this.url);
		TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, this.properties);
	}

}
