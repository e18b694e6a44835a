/*
 * Writes the document id of the current Proxy in the scope. The proxy computes it from the scope's
 * current SearchEngine, and the value is written through the base helper that writes non-empty
 * values and handles errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;

import java.io.PrintWriter;

public final class Proxy_DocumentId extends Tag {
	public Proxy_DocumentId(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Proxy.class).getDocumentId(scope.getCurrent(SearchEngine.class)));
	}
}
