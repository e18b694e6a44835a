/*
 * Builds a Proxy by passing the tag's attributes, read as properties, to Proxy.fromProps, and
 * yields null with a logged warning when they are rejected.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;

/**
 * Fetches a Proxy based on the tag's attributes.
 */
public class ProxyTag extends AbstractProxyTag {
	public ProxyTag(Configuration config) {
		super(config);
	}


	@Override
	protected Proxy getProxy(Scope scope) {
		return getProxyFromAttributes(scope);
	}

	protected final Proxy getProxyFromAttributes(Scope scope) {
		try {
			// Only IllegalArgumentException is caught; any other exception from Proxy.fromProps
			// reaches the caller.
			return Proxy.fromProps(scope.getContext(),
					getAttributesAsGetProperty(scope));
		} catch (IllegalArgumentException e) {
			logWarning(scope, e, "Failed to load Proxy from attributes");
			return null;
		}
	}
}
