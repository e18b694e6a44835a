/*
 * Writes the permissions of the current entry's proxy to the output by handing a lookup lambda to
 * Tag's writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Proxy_Permissions extends Tag {

    public Entry_Proxy_Permissions(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // Runs only when the helper calls the lambda.
            return scope.getCurrentEntry().getProxy().getPermissions();
        });
    }

}
