/*
 * Template tag that reads the source, pretty, ugly and sectionid attributes and stores them in the
 * shared redirect registry, creating the registry and hooking it into the file servlet if needed.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FriendlyAdd extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final FriendlyUrlRedirectSupplier redirects = FriendlyUrlRedirectSupplier.getInstance();
        // Missing attributes come back as null; add then skips whichever mapping lacks a value.
        final String source = getAttributeValue("source", scope, null);
        final String pretty = getAttributeValue("pretty", scope, null);
        final String ugly = getAttributeValue("ugly", scope, null);
        final String sectionId = getAttributeValue("sectionid", scope, null);
        redirects.add(source, pretty, ugly, sectionId);
    }

}
