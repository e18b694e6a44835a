/*
 * Token with a name and an immutable property map whose slash-prefixed text is formatted as plain
 * text. Rendering goes through the renderer set's configured renderer, and it reports that it was
 * not created automatically.
 */
package tsi.render;

import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.TextFormat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class tokenConfigured extends HasTextToken implements ConfiguredToken
{
	private final String name;
	private final Map<String,String> properties;

	public tokenConfigured(String rsText, String name, Map<String,String> properties)
	{
		// Prefixing happens before storage, so getText and both rapid-selector outputs include the
		// leading slash.
		super(ensureEscapePrefix(rsText));
		this.name = name;
		this.properties = immutableCopy(properties);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public TextFormat getFormat()
	{
		return TextFormat.TEXT_ONLY;
	}

	@Override
	public boolean wasAutomaticallyCreated()
	{
		return false;
	}

	@Override
	public String getProperty(String name)
	{
		// A null name gives null before the map is consulted.
		if (name == null) {
			return null;
		}
		return properties.get(name);
	}

	@Override
	public String[] getPropertyNames()
	{
		// Only map keys are listed; the token's name is not one of its properties.
		Set<String> ret = new HashSet<String>(properties.keySet());
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String toString()
	{
		return "tokenConfigured[" + name + "]";
	}

	@Override
	public int getApproximateByteSize()
	{
		// 8 on top of the parent's text estimate, plus the estimates for the name and the map.
		int ret = super.getApproximateByteSize() + 8;
		ret += JavaUtil.getApproximateInternalByteSize(name);
		ret += JavaUtil.getApproximateInternalByteSize(properties);
		return ret;
	}
	
	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getConfiguredRenderer();
	}
}
