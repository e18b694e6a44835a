/*
 * Template tag that prints the description text of the current entry's author.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Author_Description extends Tag {


public Entry_Author_Description (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // getCurrentEntry and getAuthor are both called inside the lambda. They are evaluated only
    // when the helper calls it, not when eval starts.
    writeNonEmptyWithDefaultErrorHandling(
        scope,
        writer,
        () -> scope.getCurrentEntry().getAuthor().getDescription()
    );
}

    
}
