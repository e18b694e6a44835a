package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.SequencedSet;

/**
 *
 * Gets the single targeted entry and gets its title
 */
public class SingleTitles extends MainEntryTitles {

    public SingleTitles(ViewAssembly view) {
        super(view);
    }

    @Override
    public Entry getEntry() {
        // The main entry wins; the URL is consulted only when there is none.
        Entry ret = this.getMainEntry();

        // if there is no main entry, look up the first entry in the URL
        if (ret == null) {
            SequencedSet<? extends TractionId> tractionIds = this.context.getUrl().getEntries();

            // Only the first URL entry, in set order, is tried. Lookup failures leave the result
            // null, so the title falls back to the error text.
            if (!tractionIds.isEmpty()) {
                try {
                    ret = this.context.getJournal().getEntry(tractionIds.getFirst(), this.context.getDefaultJournalRequest());
                } catch (AuthenticationException
                        | JournalException e) {
                    // this is intentionally eaten
                }
            }
        }

        return ret;
    }

    /**
     * No page title
     */
    @Override
    public String getPageTitle() {
        return null;
    }

}
