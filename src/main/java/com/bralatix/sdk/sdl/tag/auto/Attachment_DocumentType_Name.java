/*
 * Writes the name of the current attachment's document type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:documentType:name/&gt;
 */
public final class Attachment_DocumentType_Name extends Tag
{
    public Attachment_DocumentType_Name(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The chain from attachment to document type to name runs only when the helper invokes the
        // lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDocumentType().getName());
    }
}
