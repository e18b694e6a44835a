/*
 * Writes the entries URL of the scope's current CIdCollection, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CIdCollection_EntriesUrl extends Tag {

	public CIdCollection_EntriesUrl(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The collection is found by type through getCurrent at evaluation time, and both lookups run
	 * inside the helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrent(CIdCollection.class).getEntriesUrl(scope.getCurrentUrlGenerator()));
	}

}
