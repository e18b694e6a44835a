/*
 * Template tag that writes the type of the current entry's section selected by the "id" attribute;
 * the lookup chain sits in a lambda so the inherited writer runs it and handles failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Type extends Tag {

    public Entry_Section_Type(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).getType());
    }

}
