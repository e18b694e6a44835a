/*
 * Writes the current entry's proxy title to the output; the value is fetched inside a lambda that
 * Tag's writeNonEmptyWithDefaultErrorHandling helper receives along with the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_Title extends Tag {

    public Entry_Proxy_Title(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getProxy().getTitle();
        });
    }

}
