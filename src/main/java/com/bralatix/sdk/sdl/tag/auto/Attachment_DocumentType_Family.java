/*
 * Writes the family of the current attachment's document type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:documentType:family/&gt;
 */
public final class Attachment_DocumentType_Family extends Tag
{
    public Attachment_DocumentType_Family(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The document type is looked up afresh on every eval, since nothing is stored on the tag.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDocumentType().getFamily());
    }
}
