/*
 * Writes the family of the current entry's document type. The entry and document-type lookups are
 * kept in one lambda, so either one fails inside the inherited write helper rather than in eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_DocumentType_Family extends Tag
{
    public Entry_DocumentType_Family (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentEntry().getDocumentType().getFamily()
            );
    }
}
