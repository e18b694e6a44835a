/*
 * Tag that writes a URL of the current attachment's project, passing along the value of the tag's
 * type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_Url extends Tag
{
    public Attachment_Project_Url(Configuration config) {
        super(config);
    }

    /**
     * getAttributeValue is given "type" and a null default; its result goes to getUrl together
     * with the scope's URL generator, and both are read inside the lambda.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getUrl(
                scope.getCurrentUrlGenerator(),
                getAttributeValue("type", scope, null)
            )
        );
    }
}
