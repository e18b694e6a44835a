/*
 * Template tag that prints how many attachments the current entry has, as decimal text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_AttachmentCount extends Tag {


public Entry_AttachmentCount (Configuration configuration) {
    super (configuration);
}


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // The count becomes text with String.valueOf inside the lambda, so the entry is read only when
    // the helper calls the supplier.
    writeNonEmptyWithDefaultErrorHandling (scope,writer,() -> String.valueOf (
        scope.getCurrentEntry().getAttachmentCount()
    ));
}

    
}
