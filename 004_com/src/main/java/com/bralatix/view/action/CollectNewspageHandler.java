package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * <p>Add everything on the newspage to the collector.</p>
 *
 * @deprecated See {@link CollectNewspage}
 */
@Deprecated
class CollectNewspageHandler
	extends ViewActionHandler
{
	/**
	 * Collects the ids of the selected entries and of the current request's entries into the
	 * current collection, newest first, then redirects to the collector view.
	 */
	@Override
    public void execute()
        throws IOException
    {
    	IdCollectionSet set = context.getUser().getIdCollections(context);

    	// newspage entries are ordered by topic, so they are gathered here
    	// and sorted by date before being added to the current collection
    	IdCollection cur = set.getCurrent().getModifiableVersion();

    	CTractionUrl url = context.getUrl();

    	Journal journal = context.getJournal();
    	// Works on a copy so the entry format and volume changes stay out of the shared default
    	// request.
    	JournalRequest jreq = context.getDefaultJournalRequest().copy();
    	jreq.setEntryFormat(new StackedEntryFormat()); // we just want date and id
    	jreq.setVolume('y');

    	ArrayList<DatedTractionId> sorted = new ArrayList<DatedTractionId>();
    	TractionId[] selected = url.getEntriesSelected();

    	// Selected entries are optional; when there are none, only the request's own entries are
    	// added.
    	if (selected != null)
    	{
    		add_entries(journal.getEntries(selected, jreq), sorted);
    	}

    	add_entries(journal.getEntries(jreq), sorted);

    	// Sorts the gathered entries by date before adding them; an entry that is both selected
    	// and in the request is gathered twice.
    	Collections.sort(sorted);

    	for(int i=0, sz=sorted.size(); i<sz; i++)
    	{
    		TractionId id = (sorted.get(i)).id;
    		cur.addTractionId(id);
    	}

    	// The collection is saved first and then made current.
    	set.saveCollection(cur);

    	set.setCurrent(cur);

    	TractionUrl collector = url.copy();
    	collector.setType("collector");

	    TractionResponse res = context.getResponse();
	    res.sendRedirect(collector.toString());
    }

    // Adds every entry of the iterator together with its date
	private static final void add_entries(EntryIterator iter, Collection<DatedTractionId> list)
	{
    	while (iter.hasNext())
    		list.add(new DatedTractionId(iter.nextEntry()));
    }
}
