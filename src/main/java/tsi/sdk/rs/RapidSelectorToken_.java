/*
 * Adapts an internal rapid selector token to the public token interface by forwarding each call to
 * the wrapped token. The original text comes from the token's source text, and both the expanded
 * form and toString come from the token's own toString.
 */
package tsi.sdk.rs;

import com.bralatix.sdk.rs.RapidSelectorToken;

import java.util.Enumeration;

import tsi.rs.RsToken;

/**
 * <p>Exposes an internal {@link RsToken} through the {@link RapidSelectorToken} interface.</p>
 */
public class RapidSelectorToken_<T> implements RapidSelectorToken<T>
{
	private RsToken<T> token_ = null;

	public RapidSelectorToken_(final RsToken<T> token)
    {
		token_ = token;
	}
	
	@Override
	public final String getOriginal()
	{
		return token_.getRsText();
	}

	@Override
	public final String getExpanded()
	{
		// The expanded form is whatever the wrapped token's toString produces, and toString below
		// returns this same value.
		return token_.toString();
	}

	@Override
	public final boolean isAmbiguous()
	{
		return token_.isAmbiguous();
	}

	@Override
	public final Enumeration<T> getAmbiguities()
	{
		return token_.getAmbiguities();
	}

	@Override
	public final String toString()
	{
		return getExpanded();
	}
}
