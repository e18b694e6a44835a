package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Supplies the document id for the proxy that is current in the scope, or null when there is none.
 */
public final class ProxySearchEngineDocument extends AbstractDocumentTag {

	//
	// AbstractDocumentTag interface
	//

	@Override
	protected final String getDocumentId(Scope scope, SearchEngine<?, ?> engine) {
		// Get the current proxy and use it to create a search document id
		Proxy proxy = scope.getCurrent(Proxy.class);
		if (proxy == null) {
			logMissingObjectWarning(scope, Proxy.class);
			return null;
		}

		// Use the proxy's document id
		return proxy.getDocumentId(engine);
	}

}
