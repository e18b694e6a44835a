/*
 * Holds the result of splitting an expression into rapid selector tokens, together with whether it
 * was escaped and its source text. The constructor keeps the given array itself, so getTokens
 * callers share and can change it.
 */
package tsi.sdk.rs;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;

public class AmbiguousExpression_ implements AmbiguousExpression
{
	private final boolean 								wasEscaped_;

	private final RapidSelectorToken<?>[]				tokens_;

	private final String								original_;

	public AmbiguousExpression_(RapidSelectorToken<?>[] tokens, boolean wasEscaped, String original)
	{
		tokens_ = tokens;
		wasEscaped_ = wasEscaped;
		original_ = original;
	}

	@Override
	public RapidSelectorToken<?>[] getTokens()
	{
		return tokens_;
	}

	@Override
	public boolean wasEscaped()
	{
		return wasEscaped_;
	}

	@Override
	public String getOriginalExpression()
	{
		return original_;
	}

}
