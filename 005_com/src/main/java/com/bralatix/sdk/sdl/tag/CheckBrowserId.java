package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True if the security manager accepts the browser id
 * of the current request, otherwise false.
 */
public final class CheckBrowserId extends BooleanTag
{
	public CheckBrowserId(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		// The result comes entirely from the context's security manager.
		return scope.getContext().getSecurityManager().checkBrowserIdQ(scope.getContext());
	}
}
