/*
 * Writes the URL of the scope's current CIdCollection, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CIdCollection_Url extends Tag {

	public CIdCollection_Url(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The URL generator is taken from the same scope as the collection, and both are fetched only
	 * when the helper invokes the lambda.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrent(CIdCollection.class).getUrl(scope.getCurrentUrlGenerator()));
	}

}
