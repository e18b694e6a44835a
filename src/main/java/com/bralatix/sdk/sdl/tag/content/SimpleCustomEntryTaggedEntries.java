/*
 * Lists the entries that carry the current entry's label and builds the URL for viewing that list.
 * getRelatedEntryIterator asks the journal for entries labeled with the current entry's label
 * name. getCustomUrl defers to the base class when a "type" property is set in the entries
 * configuration. Otherwise it builds a category view from the current entry's label.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public class SimpleCustomEntryTaggedEntries extends SimpleCustomEntryRelatedEntries {

    public SimpleCustomEntryTaggedEntries(Configuration config) {
        super(config);
    }

    @Override
    protected final EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
        return localJreq.getContext().getJournal().getLabeledEntries(currentEntry.getLabelName(), localJreq);
    }

    @Override
    protected String getCustomUrl(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq, TractionUrlGenerator urlgen) {
        String customViewType = SimpleProperties.loadString(getEntriesConfiguration(), "type");
        if (customViewType != null) {
            return super.getCustomUrl(scope, stickyJreq, localJreq, urlgen);
        }
        // Without a current entry the set is empty and keeps its own URL.
        Entry currentEntry = getCurrentEntry(scope);
        if (currentEntry == null) {
            return null;
        }
        // Starts from the scope's URL, drops its rec part and sets cat to the entry's label in
        // rapid selector format, so the link opens the category view for that label.
        TractionUrl url = urlgen.getUrl(scope.getContext()).copy();
        url.removeRec();
        url.setCat(currentEntry.getTractionId().getLabelName().getRapidSelectorFormat());
        return url.getUrlGenerator().view("cat");
    }
}
