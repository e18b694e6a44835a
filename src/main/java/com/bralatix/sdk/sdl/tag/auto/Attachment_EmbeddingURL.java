/*
 * Writes the embedding URL of the current attachment, using the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:embeddingURL/&gt;
 */
public final class Attachment_EmbeddingURL extends Tag
{
    public Attachment_EmbeddingURL(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The generator is read from the scope inside the lambda, at the same moment as the
        // attachment.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getEmbeddingURL(scope.getCurrentUrlGenerator()));
    }
}
