/*
 * Supplies the current entry's proxy to the AbstractProxyTag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.AbstractProxyTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implementation of {@link com.bralatix.sdk.Entry#getProxy()}.
 *
 */
public final class Entry_Proxy extends AbstractProxyTag{
	public Entry_Proxy(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * The proxy is fetched from the current entry through the error-handling helper on each call,
	 * with null as the helper's third argument.
	 */
	protected final Proxy getProxy(Scope scope)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getProxy(), null);
	}
}
