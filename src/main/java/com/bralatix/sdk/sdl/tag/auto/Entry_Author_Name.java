/*
 * Template tag that writes the name of the current entry's author to the given writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Author_Name extends Tag {


public Entry_Author_Name (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // The lookup of entry, then author, then name runs inside the lambda, so a null author fails
    // within the helper's call.
    writeNonEmptyWithDefaultErrorHandling(
        scope,
        writer,
        () -> scope.getCurrentEntry().getAuthor().getName()
    );
}

    
}
