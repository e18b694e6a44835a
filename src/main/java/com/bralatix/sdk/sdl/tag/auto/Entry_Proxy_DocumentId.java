/*
 * Template tag that writes the current entry's proxy document id for the search engine held in
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implementation of {@link com.bralatix.sdk.Proxy#getDocumentId(com.bralatix.sdk.search.SearchEngine)}.
 *
 */
public final class Entry_Proxy_DocumentId extends Tag{
	public Entry_Proxy_DocumentId(Configuration defaultConfig){
		super(defaultConfig);
	}

	/**
	 * scope.getCurrent(SearchEngine.class) looks up the search engine from the scope by its class
	 * and passes it to getDocumentId; this lookup, like the proxy chain, runs inside the lambda.
	 */
	public final void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> scope.getCurrentEntry().getProxy().getDocumentId(scope.getCurrent(com.bralatix.sdk.search.SearchEngine.class)));
	}
}
