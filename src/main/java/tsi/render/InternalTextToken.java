/*
 * Base for internal tokens that carry one string, sized as 4 plus that string's estimate.
 */
package tsi.render;

import com.bralatix.sdk.util.JavaUtil;

public abstract class InternalTextToken extends InternalToken
{
	protected final String str;
	
	protected InternalTextToken(String str)
	{
		this.str = str;
	}
	
	@Override
	public int getApproximateByteSize()
	{
		return (4 + JavaUtil.getApproximateInternalByteSize( str ));
	}
}
