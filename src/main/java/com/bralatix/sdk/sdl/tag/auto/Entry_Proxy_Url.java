/*
 * Writes the current entry's proxy URL, fetched in a lambda that is passed to Tag's
 * writeNonEmptyWithDefaultErrorHandling helper together with the scope and writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_Url extends Tag {

    public Entry_Proxy_Url(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getProxy().getUrl();
        });
    }

}
