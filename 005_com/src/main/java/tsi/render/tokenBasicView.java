/*
 * A view token built on rapid-selector text that also carries a label, a title flag and a map of
 * extra properties. getProperty answers "label" and "title" from the fields and every other name
 * from the map, and getPropertyNames lists the same names. The target frame comes from the
 * "target" entry of that map. Rendering goes through the view renderer of the item renderer's
 * token renderer set.
 */
package tsi.render;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.ViewToken;
import com.bralatix.sdk.util.JavaUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class tokenBasicView extends HasRapidSelectorTextToken implements ViewToken
{
	protected final String label;
	protected final boolean isTitle;
	protected final Map<String,String> properties;
	
	public tokenBasicView(String label, String rsText, boolean isTitle, Map<String,String> properties)
	{
		// The rapid-selector text passes through ensureEscapePrefix before the superclass stores
		// it, so rsText holds that result rather than the raw argument.
		super(ensureEscapePrefix(rsText));
		this.label = label;
		this.isTitle = isTitle;
		this.properties = immutableCopy(properties);
	}
	
	@Override
	public String getLabel()
	{
		return label;
	}
	
	@Override
	public String getProperty(String name)
	{
		// "label" and "title" are checked before the map, so map entries with those keys are never
		// returned; with isTitle false and properties {"title":"x"}, getProperty("title") gives
		// booleanToString(false). A null name returns null without touching the map.
		switch (name)
		{
		case null:
			return null;
		case "label":
			return label;
		case "title":
			return NativeTypeConversion.booleanToString(isTitle);
		default:
			return properties.get(name);
		}
	}

	@Override
	public String[] getPropertyNames()
	{
		Set<String> ret = new HashSet<String>(properties.keySet());
		// "label" is listed only when label is non-null, although getProperty always answers for
		// it.
		if (label != null) {
			ret.add("label");
		}
		// "title" is always listed, and the HashSet keeps a single copy if the map already holds
		// that key.
		ret.add("title");
		return ret.toArray(new String[ret.size()]);
	}
	
	@Override
	public String getTargetFrameName()
	{
		return this.getProperty("target");
	}

	@Override
	protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getViewRenderer();
	}
	
	
	@Override
	public int getApproximateByteSize()
	{
		// Adds 8 to the rapid-selector text estimate for the extra fields, then the label and
		// property map estimates.
		int ret = super.getApproximateByteSize() + 8;
		ret += JavaUtil.getApproximateInternalByteSize(label);
		ret += JavaUtil.getApproximateInternalByteSize(properties);
		return ret;
	}

	public boolean isTitle() {
		return isTitle;
	}
}
