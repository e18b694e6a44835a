/*
 * Supplies the preview step for a new normal content entry. setup fetches the pending entry stored
 * in scope under NewNormalContentEntry, and getPreview renders a given entry with the scope's
 * current journal request.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class NewContentEntryPreviewTag extends PreviewEntryTag<NewNormalContentEntry> {

    public NewContentEntryPreviewTag(Configuration config) {
        super(config);
    }

    @Override
    protected NewNormalContentEntry setup(Scope scope) throws IOException, AuthenticationException {
        NewNormalContentEntry newEntry = scope.getCurrent(NewNormalContentEntry.class);
        // With no pending entry there is nothing to preview, so setup fails with
        // MissingObjectException instead of returning null.
        if (newEntry == null) {
            throw new MissingObjectException("No new entry is available to set up a preview.");
        }
        return newEntry;
    }

    @Override
    protected Entry getPreview(Scope scope, NewNormalContentEntry newEntry) throws AuthenticationException {
        return newEntry.getPreview(scope.getCurrentJournalRequest());
    }

}
