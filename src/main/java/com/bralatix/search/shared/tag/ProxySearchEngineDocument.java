/*
 * Supplies AbstractDocumentTag with the document id of the proxy that is current in the scope,
 * asking the proxy for its id in this engine. If no proxy is current, it logs a warning and
 * returns null.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class ProxySearchEngineDocument extends AbstractDocumentTag {

	public ProxySearchEngineDocument(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final String getDocumentId(
		final Scope scope,
		final SearchEngine engine
	) {
		final Proxy proxy = scope.getCurrent(Proxy.class);
		if (proxy == null) {
			this.logMissingObjectWarning(scope, Proxy.class);
			return null;
		}
		return proxy.getDocumentId(engine);
	}
}
