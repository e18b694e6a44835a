/*
 * Reads the source, pretty, ugly and sectionid attributes into the shared redirect supplier, whose
 * first getInstance call also registers it with the web server's file servlet.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Adds a redirection between a pretty url and an unfriendly url
 */
public final class FriendlyAdd extends Tag {

	public FriendlyAdd(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		FriendlyUrlRedirectSupplier redirects = FriendlyUrlRedirectSupplier.getInstance();

        String source = getAttributeValue("source", scope, null);
        String pretty = getAttributeValue("pretty", scope, null);
        String ugly = getAttributeValue("ugly", scope, null);
        String sectionId = getAttributeValue("sectionid", scope, null);
        
        // Absent attributes arrive as null; add stores the pretty/ugly pair only when both are
        // set, and the section mapping only when sectionid and pretty are set.
        redirects.add(source, pretty, ugly, sectionId);
	}
}
