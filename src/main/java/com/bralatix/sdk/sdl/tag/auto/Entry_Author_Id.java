/*
 * Template tag that prints the id of the current entry's author as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Author_Id extends Tag {


public Entry_Author_Id (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // The id is turned into text with String.valueOf before the helper receives it. The whole
    // lookup still runs inside the lambda, when the helper calls it.
    writeNonEmptyWithDefaultErrorHandling(
        scope,
        writer,
        () -> String.valueOf (scope.getCurrentEntry().getAuthor().getId())
    );
}

    
}
