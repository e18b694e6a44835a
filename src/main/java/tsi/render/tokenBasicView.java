package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.ViewToken;
import com.bralatix.sdk.util.JavaUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * View token whose text is the rapid-selector source with a guaranteed leading '/'. Its properties
 * come from three places: a label, a title flag and a frozen map of extra properties. getProperty
 * answers "label" and "title" from the fields and every other name from the map, and
 * getPropertyNames merges the two sources. Rendering is handed to the renderer set's view
 * renderer.
 */
public abstract class tokenBasicView
	extends HasRapidSelectorTextToken
	implements ViewToken
{
	protected final String label;
	protected final boolean isTitle;
	/**
	 * Immutable copy made in the constructor, never null.
	 */
	protected final Map<String,String> properties;

	public tokenBasicView(String label, String rsText, boolean isTitle,
		Map<String,String> properties)
	{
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
		// The explicit null case avoids the NullPointerException a switch on a null string would
		// otherwise throw.
		switch (name) {
			case null:
				return null;
			case "label":
				return label;
			case "title":
				// Named "label" and "title" are answered from the fields even if the map holds the
				// same keys.
				return NativeTypeConversion.booleanToString(isTitle);
			default:
				return properties.get(name);
		}
	}

	@Override
	public Set<String> getPropertyNames()
	{
		// "label" is listed only when a label exists, but "title" always is because the flag
		// always has a value.
		Set<String> local;
		if (label == null) {
			local = ImmutableSet.of("title");
		} else {
			local = ImmutableSet.of("label", "title");
		}
		// Sets.union returns a live view, and a map key equal to "label" or "title" appears only
		// once.
		return Sets.union(local, Collections.unmodifiableSet(properties.keySet()));
	}

	@Override
	public String getTargetFrameName()
	{
		// The target frame comes from the extra property map through getProperty's default branch.
		return getProperty("target");
	}

	@Override
	protected TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getViewRenderer();
	}

	@Override
	public int getApproximateByteSize()
	{
		int ret = super.getApproximateByteSize() + 8; /* header, plus one member each for label, properties */
		ret += JavaUtil.getApproximateInternalByteSize(label);
		ret += JavaUtil.getApproximateInternalByteSize(properties);
		return ret; 
	}
	
	public boolean isTitle() { return isTitle; }
}
