/*
 * Configured token named by the caller, with escape-prefixed text and a frozen property map. All
 * property lookups and names come only from that map. The format is plain text, the token is
 * always reported as not automatically created, and rendering goes to the configured-token
 * renderer.
 */
package tsi.render;

import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.TextFormat;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class tokenConfigured
	extends HasTextToken
	implements ConfiguredToken
{
	private final String name;
	/**
	 * Immutable copy of the constructor map, empty rather than null when none was given.
	 */
	private final Map<String,String> properties;

	public tokenConfigured(String rsText, String name,
		Map<String,String> properties)
	{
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
		// A null name returns null at once, without reaching the map lookup.
		if (name == null) {
			return null;
		}
		return properties.get(name);
	}

	@Override
	public Set<String> getPropertyNames()
	{
		// Unmodifiable view of the frozen map's keys.
		return Collections.unmodifiableSet(properties.keySet());
	}

	@Override
	public String toString()
	{
		return "tokenConfigured[" + name + "]";
	}

	@Override
	public int getApproximateByteSize()
	{
		// The size is the superclass estimate plus 8, plus the estimated sizes of the name string
		// and the property map.
		int ret = super.getApproximateByteSize() + 8; /* header, plus one member each for name, properties */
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
