/*
 * Tag that writes the URL of the user who last modified the attachment the scope holds as current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_LastModifiedBy_Url extends Tag
{
    public Attachment_LastModifiedBy_Url(Configuration config) {
        super(config);
    }

    /**
     * The owner of that URL builds it with the scope's current URL generator, and the whole chain
     * runs only when the helper invokes the lambda.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getLastModifiedBy().getUrl(scope.getCurrentUrlGenerator())
        );
    }
}
