/*
 * Holds an image that links to a URL, with a label, alt text, image source, pixel size, border and
 * extra properties, all set once at construction. getProperty and getPropertyNames combine the
 * fixed fields with the extra property map. The renderer hooks hand this object itself to the
 * image-link renderer. printRapidSelectorFormat writes the token back out as one "/link ... image
 * ..." line.
 */
package tsi.render;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.token.EmbeddedObjectTokenUtil;

public class tokenURLB extends RenderableItemToken implements ImageToken {

	private final String label;
	private final String linkUrl;
	private final String alt;
	private final String src;
	private final int height;
	private final int width;
	private final int border;
	private final Map<String,String> properties;

    /**
     * Stores the arguments without checking them; the property map is kept through immutableCopy.
     */
    public tokenURLB(String linkUrl, String label, String alt, String src, int width, int height, int border, Map<String,String> properties) {
		this.linkUrl = linkUrl;
        this.label = label;
        this.alt = alt;
        this.src = src;
        this.height = height;
        this.width = width;
        this.border = border;
        this.properties = immutableCopy(properties);
	}

	@Override
	public String getName() {
		return "imagelink";
	}

	@Override
	public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
		// Output is wrapped by the context's text format before the text is written, and the
		// method returns true whatever the write does.
		IOUtil.runIOOperationSafe(()->printRapidSelectorFormatImpl(tokenContext, tokenContext.applyOutputTextFormat(out)));
		return true;
	}

	@Override
	public String getProperty(String name) {
		// A null name returns null instead of failing. The width, height and border fields win
		// over map entries of the same name, because the map is only reached in the default case.
		switch (name) {
		case null : return null;
        case "alt" : return getAlt();
        case "src" : return getURL(null);
        case "url" : return getLinkURL(null);
        case "width" : return String.valueOf(getWidth());
        case "height" : return String.valueOf(getHeight());
        case "border" : return String.valueOf(getBorder());
        case "attachment" : return Objects.toString(getAttachment(), null);
        default : return this.properties.get(name);
		}
	}

	@Override
	public String[] getPropertyNames() {
		// The LinkedHashSet keeps insertion order and drops duplicates. A map key named "width"
		// therefore appears once, in the map's position, while its value still comes from the
		// field.
		final Set<String> ret = new LinkedHashSet<>();
		if (this.alt != null)
			ret.add("alt");
		if (this.src != null)
			ret.add("src");
		if (this.linkUrl != null)
			ret.add("url");
		// Extra property keys sit between the optional alt/src/url names and the always-present
		// size names; "attachment" is never listed.
		ret.addAll(this.properties.keySet());
		ret.add("width");
		ret.add("height");
		ret.add("border");
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public ImageTarget getTarget(TokenContext tokenContext) {
		return EmbeddedObjectTokenUtil.getImageTarget(tokenContext, this);
	}

	@Override
	public String getAlt() {
		return this.alt;
	}

	@Override
	public TractionId getAttachment() {
		return null;
	}

	@Override
	public String getURL(TokenContext tokenContext) {
        return this.src;
	}

	@Override
	public String getSpecifiedURL() {
		return this.src;
	}

	@Override
	public String getLinkURL(TokenContext tokenContext) {
		return this.linkUrl;
	}

	@Override
	public String getLabel() {
        return this.label;
	}

	@Override
	public final Dimensions<Integer> getDimensions() {
		return Dimensions.getInstanceInPixels(this.width, this.height);
	}

	@Override
	public int getBorder() {
        return this.border;
	}

	@Override
	public int getApproximateByteSize() {
		// The estimate is a base of 32 plus the estimated sizes of the four strings and the
		// property map.
		int ret = 32;
		ret += JavaUtil.getApproximateInternalByteSize(this.linkUrl);
        ret += JavaUtil.getApproximateInternalByteSize(this.label);
        ret += JavaUtil.getApproximateInternalByteSize(this.alt);
        ret += JavaUtil.getApproximateInternalByteSize(this.src);
        ret += JavaUtil.getApproximateInternalByteSize(this.properties);
		return ret;
	}

	@Override
	protected Token asToken(TsiDbItemRenderer rend) {
		// The token itself is what the renderer receives; no wrapper is built.
		return this;
	}

	@Override
	protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getImageLinkRenderer();
	}
	
	private final void printRapidSelectorFormatImpl(TokenContext tokenContext, Appendable formattedOut) throws IOException {
		// Given linkUrl "a", label "L", src "s" and size 10x20 with border 1, this writes /link a
		// 'L' image s 10x20x1, then the attributes.
		formattedOut.append("/link ").append(this.linkUrl).append(" '");
		TokenRenderer.printTokenAttributeValue(formattedOut, this.label);
		formattedOut.append("' image ").append(this.src);
		// A null or empty alt leaves out the quoted alt
		// text.
		if (this.alt != null && !this.alt.isEmpty()) {
			formattedOut.append(" '");
			TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, this.alt);
			formattedOut.append("'");
		}
		// A width of 0 drops all three numbers, even when height or border is nonzero.
		if (this.width != 0) {
			formattedOut.append(" ").append(String.valueOf(this.width)).append("x").append(String.valueOf(this.height)).append("x").append(String.valueOf(this.border));
		}
		// The extra properties follow the size, so they always end the line.
		TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, this.properties);
	}

}
