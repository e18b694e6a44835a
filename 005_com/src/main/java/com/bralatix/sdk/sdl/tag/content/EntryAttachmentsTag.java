/*
 * Loops over the current entry's attachments, picking inline images, non-inline attachments or all
 * of them by the "type" attribute. Each attachment becomes the scope's current document for the
 * loop body.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public final class EntryAttachmentsTag extends SimpleIteratorLoopTag<Attachment>
{
    public static final String ATTR_TYPE = "type";

    @Override
    protected final Iterable<? extends Attachment> getValues(final Scope parentScope, final Scope scope)
    {
        final Entry e = parentScope.getCurrentEntry();
        if (e == null) {
            logMissingObjectWarning(parentScope, Entry.class);
            return null;
        }

        final Iterable<? extends Attachment> entryResults;

        // The attribute is compared in lowercase. Any value other than inline or noninline,
        // including the default "all", selects every attachment. Each method reference serves as
        // the Iterable's iterator() method, so the entry method runs each time iteration starts.
        switch (getAttributeValue(ATTR_TYPE, parentScope, "all").toLowerCase()) {
        case "inline": entryResults = e::getInlineImages; break;
        case "noninline": entryResults = e::getNonInlineAttachments; break;
        default: entryResults = e::getAttachments; break;
        }

        return entryResults;
    }

    @Override
    protected final void modifyScope(Scope scope, Iterable<? extends Attachment> list, Attachment att, int i)
    {
        Entries.modifyScopeForDocument(scope, att, null, false);
    }
}
