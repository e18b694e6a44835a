/*
 * Writes the type name of the current entry's proxy, fetching it in a lambda that is given to the
 * inherited writeNonEmptyWithDefaultErrorHandling helper with the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_TypeName extends Tag {

    public Entry_Proxy_TypeName(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getProxy().getTypeName();
        });
    }

}
