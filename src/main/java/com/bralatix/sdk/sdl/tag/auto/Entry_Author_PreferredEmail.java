/*
 * Template tag that prints the preferred email of the current entry's author, worked out for the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Author_PreferredEmail extends Tag {


public Entry_Author_PreferredEmail (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // getPreferredEmail takes scope.getContext(), so for the same author the printed address can
    // differ between scopes. It is not a fixed property of the author alone.
    writeNonEmptyWithDefaultErrorHandling(
        scope,
        writer,
        () -> scope.getCurrentEntry().getAuthor().getPreferredEmail(
            scope.getContext()
        )
    );
}

    
}
