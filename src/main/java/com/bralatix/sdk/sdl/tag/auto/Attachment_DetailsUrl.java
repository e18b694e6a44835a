/*
 * Writes the details URL of the current attachment, built with the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:detailsUrl/&gt;
 */
public final class Attachment_DetailsUrl extends Tag
{
    public Attachment_DetailsUrl(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The generator is fetched from the scope inside the lambda, so it is the one current at
        // evaluation time, not at construction.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDetailsUrl(scope.getCurrentUrlGenerator()));
    }
}
