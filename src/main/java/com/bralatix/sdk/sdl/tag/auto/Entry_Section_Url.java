/*
 * Template tag that writes the URL of the current entry's section chosen by the "id" attribute,
 * building it with the URL generator the scope currently holds, so output follows that generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Section_Url extends Tag {

    public Entry_Section_Url(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> scope.getCurrentEntry().getSection(getAttributeValue("id", scope, null)).getUrl(scope.getCurrentUrlGenerator()));
    }

}
