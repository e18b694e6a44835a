/*
 * Template tag that empties the shared redirect registry, so mappings added earlier stop
 * redirecting.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyUrlRedirectSupplier;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class FriendlyReset extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        FriendlyUrlRedirectSupplier.getInstance().reset(getAttributeValue("source", scope, null));
    }

}
