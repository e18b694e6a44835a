/*
 * Writes the root template of the current entry's proxy, supplying it lazily to the inherited
 * writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_RootTemplate extends Tag {

    public Entry_Proxy_RootTemplate(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // Both getCurrentEntry and getProxy are called on each evaluation and are not cached
            // here.
            return scope.getCurrentEntry().getProxy().getRootTemplate();
        });
    }

}
