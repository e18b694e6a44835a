/*
 * Writes the current entry's proxy id to the output through Tag's
 * writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_Id extends Tag {

    public Entry_Proxy_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // The lookup runs only when the helper invokes this lambda, not when eval starts.
            return scope.getCurrentEntry().getProxy().getId();
        });
    }

}
