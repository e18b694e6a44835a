/*
 * Represents an 'email' entry event whose target is the email record entry. The IDs of the emailed
 * entries are read from that record's emailed references and are then loaded together from the
 * journal as an iterator.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 'email' event, notifying that a set of entries were emailed.
 */
public class EmailEvent extends EntryEvent
{
    public EmailEvent(Context context, EventContext eventContext, TractionId entryId)
    {
        super(context, eventContext, entryId);
    }

    @Override
    public String getEventType()
    {
        return Event.EMAIL;
    }

    public Entry getEmailRecord(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }

    /**
     * Adds to whatever the caller's collection already holds rather than replacing it. The record
     * is always loaded with the context's default journal request, because null is passed to
     * getTarget.
     */
    public void getIdsEmailed(Collection<TractionId> emailed)
    {
        // getTarget returns null when loading fails, and then no IDs are added.
        Entry record = getTarget(null);
        if (record == null)
        {
            return;
        }
        ReferenceSet refs = record.getReferences();
        for (ReferenceIterator iter = refs.getEntriesEmailed(); iter.hasNext();)
        {
            Reference ref = iter.nextReference();
            TractionId id = ref.getTractionId();
            emailed.add(id);
        }
    }

    /**
     * The given request is used only for the final journal lookup, not for loading the email
     * record. If the record cannot be loaded, an empty ID array is passed on.
     */
    public EntryIterator getEntriesEmailed(CJournalRequest jreq)
    {
        ArrayList<TractionId> emailed = new ArrayList<>();
        getIdsEmailed(emailed);
        TractionId ids[] = emailed.toArray(new TractionId[emailed.size()]);
        return context.getJournal().getEntries(ids, jreq);
    }
}
