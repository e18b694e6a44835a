/*
 * Template tag that writes the current entry's status display name as returned, unlike the Status
 * tag, which converts the raw status with String.valueOf; output goes through the inherited
 * non-empty writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_StatusDisplayName extends Tag {

    public Entry_StatusDisplayName(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> scope.getCurrentEntry().getStatusDisplayName());
    }

}
