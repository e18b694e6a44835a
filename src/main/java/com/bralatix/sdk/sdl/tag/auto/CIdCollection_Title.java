/*
 * Writes the title of the scope's current CIdCollection, looked up by its class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CIdCollection_Title extends Tag {

	public CIdCollection_Title(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The collection lookup and getTitle both run lazily inside the inherited write helper via the
	 * lambda.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrent(CIdCollection.class).getTitle());
	}

}
