package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.ReclassificationIterator_;

/**
 * This is the representation of an {@link Event} every time someone reclassifies an entry.
 */
public class ReclassifyEvent extends EntryEvent
{
       
    public ReclassifyEvent(Context context, EventContext eventContext, TractionId target)
    {
        super(context, eventContext, target);
    }
    
    /**
     * Returns "reclassify".
     * @see com.bralatix.sdk.event.EntryEvent#getEventType()
     */
    @Override
    public String getEventType()
    {
        return RECLASSIFY;
    }
    
    // Domain-specific API
    
    /**
     * Retrieves the entry specifying this event.
     * 
     * @param jreq
     * @return the Entry carrying the reclassification references.
     */
    public Entry getReclassifyRecord(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }
    
    /**
     * Retrieves an iterator over all the reclassifications contained in this event's reclassify record.
     * 
     * @param jreq optional journal request for fetching the reclassify record.
     * @return an iterator over all the reclassifications.
     */
    public ReclassificationIterator getReclassifications(CJournalRequest jreq)
    {
        Entry entry = getTarget(jreq);
        // A record that cannot be loaded gives no reclassifications.
        if (entry == null)
        {
            return new ReclassificationIterator_(0, ReferenceIterator.EMPTY_REFERENCE_ITERATOR, null);
        }
        
        ReferenceSet refs = entry.getReferences();
        // Only the outgoing reclassifications are returned.
        return refs.getReclassifications(Reference.DIRECTION_OUTGOING);
    }

    /**
     * Retrieves an iterator over the entries that were actually reclassified.
     * 
     * @param jreq
     */
    public EntryIterator getReclassifiedEntries(CJournalRequest jreq)
    {
        Set<TractionId> entriesReclassified = getReclassifications(jreq).stream().map(Reference::getTractionId)
                .map(TractionId::removeItem)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        
        return context.getJournal().getEntries(entriesReclassified, jreq);
    }

}
