/*
 * Template tag that writes the passive name of the current entry's comment reference type to the
 * given writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CommentReferenceType_PassiveName extends Tag {


public Entry_CommentReferenceType_PassiveName (Configuration configuration) {
        super (configuration);
    }


@Override
public final void eval (Scope scope, PrintWriter writer) {
    // If getCommentReferenceType returns null, getPassiveName throws inside the lambda. The
    // exception then comes up within the helper rather than directly in eval.
    writeNonEmptyWithDefaultErrorHandling (scope,writer,
        () -> scope.getCurrentEntry().getCommentReferenceType().getPassiveName()
    );
}
    
}
