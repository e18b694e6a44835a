/*
 * Template tag that calls send on the current file; it writes nothing to out and leaves any
 * failure to the inherited error helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_send extends Tag {

    public File_send(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        runWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().send());
    }
}
