/*
 * A plain URL token whose text from HasTextToken is the URL itself. It also holds a title-item
 * flag, an implied-http flag and a map of extra attributes. The fixed names url, title and
 * httpimplied are exposed alongside the attribute keys. The url renderer draws it.
 */
package tsi.render;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.JavaUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class tokenURL extends HasTextToken implements URLToken, TextToken {
	
	private final boolean isTitleItem;
	private final boolean isImp;
	private final Map<String,String> properties;
	
	public tokenURL(String s, boolean isTitleItem, boolean isImp, Map<String,String> properties) {
		super(s);
		this.isTitleItem = isTitleItem;
		this.isImp = isImp;
		this.properties = immutableCopy(properties);
	}

	@Override
	public String getName() {
		return "url";
	}

	@Override
	public String getURL() {
		return this.rsText;
	}

	@Override
	public boolean isHttpImplied() {
		return this.isImp;
	}

	@Override
	public String getProperty(String name) {
		switch (name) {
		// A null name returns null here instead of throwing from the string switch.
		case null : return null;
		case "url" : return this.rsText;
		case "title" : return NativeTypeConversion.booleanToString(this.isTitleItem);
		case "httpimplied" : return NativeTypeConversion.booleanToString(this.isImp);
		// Unmatched names come from the attribute map, so keys named url, title or httpimplied are
		// hidden behind the fixed answers.
		default : return this.properties.get(name);
		}
	}

	@Override
	public String[] getPropertyNames() {
		// Attribute keys come first in map order, followed by title, url (only when text exists)
		// and httpimplied; the set drops any name that is already present.
		final Set<String> ret = new LinkedHashSet<>(this.properties.keySet());
		ret.add("title");
		if (this.rsText != null) ret.add("url");
		ret.add("httpimplied");
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String getTargetFrameName() {
		// The lookup goes through getProperty, and since "target" is not a fixed name it is
		// answered by the attribute map.
		return getProperty("target");
	}

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getUrlRenderer();
	}

	@Override
	public int getApproximateByteSize() {
		int ret = super.getApproximateByteSize() + 4;
		ret += JavaUtil.getApproximateInternalByteSize(properties);
		return ret;
	}

	public boolean isTitle() {
		return this.isTitleItem;
	}

}
