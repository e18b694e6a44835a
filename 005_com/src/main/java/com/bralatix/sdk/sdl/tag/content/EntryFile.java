/*
 * Gets a file for the current entry. Without a file URL, it defers to EntryShareFolder. With a
 * URL, it loads the file from the journal and returns it only when the file belongs to the current
 * entry, otherwise null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;

public class EntryFile extends EntryShareFolder
{
    @Override
    protected File getFile(final Scope scope)
        throws AuthenticationException, DocumentLoadFailedException
    {
        final String url = getFileUrl(scope);

        if (url == null)
        {
            return super.getFile(scope);
        }
        else
        {
            final Entry entry = scope.getCurrentEntry();

            if (entry == null)
            {
                logMissingObjectWarning(scope, Entry.class);
                return null;
            }

            final File file =
                scope.getContext().getJournal().getFile(url, scope.getCurrentJournalRequest());

            // The file's entry traction id is compared with the original of the entry's traction
            // id; a file from another entry yields null.
            if (file.getEntryTractionId().equals(entry.getTractionId().getOriginal()))
            {
                return file;
            }

            return null;
        }
    }
}
