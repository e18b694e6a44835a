package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

/**
 * The object representing the event of an entry being sent by email.
 * <p/>
 * The interesting data for this event is an entry with references.emailed, 
 * which is what is returned by {@link #getEmailRecord(CJournalRequest)}.
 */
public class EmailEvent extends EntryEvent
{
    
    /**
     * @param context
     * @param eventContext
     * @param target 
     */
    public EmailEvent(Context context, EventContext eventContext, TractionId target)
    {
        super(context, eventContext, target);
    }
    
    /**
     * Returns "email".
     * @see com.bralatix.sdk.event.EntryEvent#getEventType()
     */
    @Override
    public String getEventType()
    {
        return EMAIL;
    }
    
    // Domain-specific API
    
    /**
     * Retrieves the entry representing this event, which has the emailed references attached to it.
     * 
     * @param jreq optional CJournalRequest used to fetch the entry.
     */
    public Entry getEmailRecord(CJournalRequest jreq)
    {
        // Same entry as the target; the journal request may be null.
        return getTarget(jreq);
    }
    
    /**
     * Returns the ids of all the entries that were emailed in this event.
     * 
     * @return the entry ids, in reference order.
     */
    public Collection<TractionId> getEntryIdsEmailed()
    {
        // A LinkedHashSet drops repeated ids while keeping reference order, e.g. references to A,
        // B, A give [A, B]. The record is fetched with a null request on every call; if it cannot
        // be loaded, no ids are returned.
        Entry record = getTarget(null);
        if (record == null)
            return new LinkedHashSet<>();
        return record.getReferences().getEntriesEmailed().stream()
                .map(Reference::getTractionId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    /**
     * Gets an iterator over all the entries that this Email event represents.
     * 
     * @param jreq CJournalRequest for fetching the entries.
     * 
     * @return an iterator over entries representing the ones that were emailed.
     */
    public EntryIterator getEntriesEmailed(CJournalRequest jreq)
    {
        // Each call re-fetches the email record to collect the ids.
        return context.getJournal().getEntries(getEntryIdsEmailed(), jreq);
    }

}
