/*
 * Writes the current-request URL of the current attachment, built with the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:currentRequestUrl/&gt;
 */
public final class Attachment_CurrentRequestUrl extends Tag
{
    public Attachment_CurrentRequestUrl(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The URL generator comes from the same scope as the attachment and is read when the
        // lambda runs, so both reflect the scope at evaluation time.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCurrentRequestUrl(scope.getCurrentUrlGenerator()));
    }
}
