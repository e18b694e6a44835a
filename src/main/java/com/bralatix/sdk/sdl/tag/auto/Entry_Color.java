/*
 * Template tag that writes the color value of the current entry to the given writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Color extends Tag {


public Entry_Color (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // getColor is read inside the lambda, so the helper decides when the entry is accessed and
    // receives anything it throws.
    writeNonEmptyWithDefaultErrorHandling (scope,writer,() ->
        scope.getCurrentEntry().getColor()
    );
}

    
}
