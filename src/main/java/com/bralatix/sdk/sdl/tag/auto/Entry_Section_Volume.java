/*
 * Template tag that writes the volume of the current entry's section named by the "id" attribute,
 * converted with String.valueOf so the inherited non-empty writer always receives a string.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Volume extends Tag {

    public Entry_Section_Volume(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> String.valueOf(scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).getVolume()));
    }

}
