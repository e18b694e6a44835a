/*
 * Writes the full name of the user who created the current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:fullName/&gt;
 */
public final class Attachment_CreatedBy_FullName extends Tag
{
    public Attachment_CreatedBy_FullName(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The attachment is read from the scope each time eval runs, so the output follows
        // whichever attachment is current at that moment.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCreatedBy().getFullName());
    }
}
