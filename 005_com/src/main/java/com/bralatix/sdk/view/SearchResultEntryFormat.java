package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;

/** Assembly logic for search result views */
public class SearchResultEntryFormat extends EntryFormat {
    /** Base format logic */
    private EntryFormat format;

    public SearchResultEntryFormat(EntryFormat format) {
        // All display and inclusion decisions are delegated to the wrapped format. Only the
        // mail-header and block flags are fixed here.
        this.format = format;
    }

    /** Return which fields, in which order, to include in the
     *  search display format.
     */
    @Override
    public final int[] getSearchDisplayFormat(CJournalRequest jreq, Entry entry, Item title, Item[] hits) {
        return format.getSearchDisplayFormat(jreq, entry, title, hits);
    }

    /** Return which fields, in which order, to include in the
     *  normal article entry format.
     */
    @Override
    public final int[] getNormalDisplayFormat(CJournalRequest jreq, Entry entry, Item title, Item[] blocks) {
        return format.getNormalDisplayFormat(jreq, entry, title, blocks);
    }

    /** Return the display format for the given item. */
    @Override
    public final int getItemDisplayFormat(CJournalRequest jreq, Entry entry, Item heading, Item curitem) {
        return format.getItemDisplayFormat(jreq, entry, heading, curitem);
    }

    /** Check if the given entry should be included at all. Entries that do not
     *  satisfy this condition will not be included in the journal.
     */
    @Override
    public final boolean includeEntry(CJournalRequest jreq, Entry entry) {
        return format.includeEntry(jreq, entry);
    }

    /** Check if the mail headers should be included for each
     *  included entry. May be overridden.
     */
    @Override
    public boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
        // Search results always carry mail headers, whatever the wrapped format says.
        return true;
    }

    /** Check if the main entry block(s) should be generated for each
     *  included entry. May be overridden.
     */
    @Override
    public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry) {
        // Entry blocks are always generated for search results, whatever the wrapped format says.
        return true;
    }
}
