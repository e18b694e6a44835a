package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * This considers the current Entry to be a Target and finds the Entries
 * tagged to that Target Entry.
 * <p>
 * The custom URL uses the configured custom view type when one is given;
 * otherwise it is the current URL with the current Entry's Label in a
 * <code>cat</code> parameter.
 */
@Beta
public class SimpleCustomEntryTaggedEntries
extends SimpleCustomEntryRelatedEntries
{
    @Override
    protected final EntryIterator getRelatedEntryIterator(Scope atContext,
            Entry currentEntry,
            CJournalRequest localJreq)
    {
        // Entries tagged to the current entry are those carrying its label name.
        return localJreq.getContext().getJournal().getLabeledEntries(currentEntry.getLabelName(), localJreq);
    }

    @Override
    protected String getCustomUrl(Scope scope,
        CJournalRequest stickyJreq, CJournalRequest localJreq,
        TractionUrlGenerator urlgen)
    {
        // A configured "type" hands the URL to the custom view; otherwise the current URL is
        // reused.
        final String customViewType = SimpleProperties.loadString(getEntriesConfiguration(), "type");
        if (customViewType != null)
        {
            // defer to the URL defined by the custom view type
            return super.getCustomUrl(scope, stickyJreq, localJreq, urlgen);
        }

        // without a current entry the set is empty and keeps its own URL
        final Entry currentEntry = getCurrentEntry(scope);
        if (currentEntry == null)
        {
            return null;
        }

        // just change the cat parameter
        TractionUrl url = urlgen.getUrl(scope.getContext()).copy();
        // The record is removed so the view lists the tagged entries instead of one entry.
        url.removeRec();
        url.setCat(currentEntry.getTractionId().getLabelName().getRapidSelectorFormat());
        return url.getUrlGenerator().view("cat");
    }
}
