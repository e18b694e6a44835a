/*
 * Template tag that writes the current entry's trackback URL, built with the URL generator the
 * scope currently holds, through the inherited non-empty writer with default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TrackbackUrl extends Tag {

    public Entry_TrackbackUrl(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> scope.getCurrentEntry().getTrackbackUrl(scope.getCurrentUrlGenerator()));
    }

}
