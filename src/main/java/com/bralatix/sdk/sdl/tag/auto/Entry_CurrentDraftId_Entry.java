/*
 * Template tag that prints only the entry part of the current entry's current draft id, as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Entry extends Tag {


public Entry_CurrentDraftId_Entry (Configuration configuration) {
        super (configuration);
    }


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // If getCurrentDraftId returns null, getEntry throws a NullPointerException inside the lambda.
    // The exception then comes up within the helper; otherwise String.valueOf turns the result
    // into text.
    writeNonEmptyWithDefaultErrorHandling (scope, writer, () -> String.valueOf (
        scope.getCurrentEntry().getCurrentDraftId().getEntry()
    ));
}

}
