/*
 * Stores the rapid-selector text once at construction and supplies it as the raw text, with a size
 * estimate of 4 plus that string's estimate.
 */
package tsi.render;

import com.bralatix.sdk.util.JavaUtil;

public abstract class HasRapidSelectorTextToken extends AbstractSimpleRapidSelectorTextToken
{
	protected final String rsText;
	
	public HasRapidSelectorTextToken(String rsText)
	{
		this.rsText = rsText;
	}
	
	@Override
	public int getApproximateByteSize()
	{
		return 4 + JavaUtil.getApproximateInternalByteSize( rsText );
	}
	
	@Override
	protected final String getRawRapidSelectorText()
	{
		return rsText;
	}
}
