/*
 * Prints one boost value, chosen by the name attribute, from the Boosts that
 * DocumentStandardBoosts made current; "total" prints the overall total, and with no current
 * Boosts it prints 0.0.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DocumentStandardBoostValue extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(DocumentStandardBoosts.getBoost(scope, getName(scope)));
    }

    private final String getName(final Scope scope) {
        return getAttributeValue("name", scope, null);
    }

}
