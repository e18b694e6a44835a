/*
 * Template tag that prints the current draft id of the current entry as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId extends Tag {


public Entry_CurrentDraftId (Configuration configuration) {
        super (configuration);
    }


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // String.valueOf turns the draft id into text inside the lambda. The entry is read only when
    // the helper calls the supplier.
    writeNonEmptyWithDefaultErrorHandling (scope, writer, () -> String.valueOf (
        scope.getCurrentEntry().getCurrentDraftId()
    ));
}

}
