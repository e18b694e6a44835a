/*
 * Clears every stored redirect and section mapping when the tag is evaluated.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Removes redirections
 */
public final class FriendlyReset extends Tag {

	public FriendlyReset(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) {
        // The source value is passed along, but reset clears entries from all sources alike.
        FriendlyUrlRedirectSupplier.getInstance().reset(getAttributeValue("source", scope, null));
	}
}
