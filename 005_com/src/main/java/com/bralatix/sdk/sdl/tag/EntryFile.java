/*
 * Tag that resolves a file for the current entry. A file URL is looked up in the journal and kept
 * only if it belongs to that entry; without a URL, EntryShareFolder's lookup runs instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;

public class EntryFile extends EntryShareFolder {
    public EntryFile(Configuration config) {
        super(config);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.bralatix.sdk.sdl.tag.EntryShareFolder#getFile(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected File getFile(Scope scope) throws AuthenticationException {
        String url = getFileUrl(scope);
        if (url == null)
            return super.getFile(scope);
        
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
            return null;
        
        File f = scope.getContext().getJournal().getFile(url, 
                scope.getCurrentJournalRequest());
        // Returns null when the file's entry id differs from the current entry's original id.
        if (!f.getEntryTractionId().equals(entry.getTractionId().getOriginal()))
            return null;
        
        return f;
    }

}
