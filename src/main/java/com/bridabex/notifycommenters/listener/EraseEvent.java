package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

/**
 * The event object representing the erasure of entries.
 */
public class EraseEvent extends Event {
    protected ReclassificationIterator recats;        
    
    @Override
	public String makeSubject(Entry affected) {
        // This overrides the base subject with a fixed message built from the Traction ID; the
        // title is not read.
        return "Your post " + affected.getTractionId() + " was erased";
	}

	/**
     * Determines which entries were erased by this modification.
     * @return  The list of erased entries; comments are left as <code>null</code>.
     */
    @Override
	public Entry[] getAffectedEntries() {
        // Find references to this entry by looking at the back-link list for
        // erasers.
        ReferenceIterator erased = trigger.getReferences().
           getReferences(ReferenceType.REFERENCES, Reference.DIRECTION_OUTGOING);
        
        // Sized by the reference count, so every skipped comment or unreadable entry leaves a null
        // slot at its index; callers must tolerate nulls.
        Entry[] affected = new Entry[erased.size()];

        int i = 0;
        while (erased.hasNext()) {
            Reference r = erased.nextReference();
        
            try {
                Entry e = view.getContext().getJournal().getEntry(r.getTractionId(), 
                    view.getMainJournalRequest());
                // Erased comments are left out here; generate() then also drops non-comments, so
                // as shown an erasure produces no notification.
                if (!e.isComment()) {
                    affected[i] = e;
                }
                else {
                    Debug.event.println("[NotifyCommenters] Skipping notifaction of erasure of comment "+e.getTractionId());
                }
            }
            catch (AuthenticationException xcp) { 
                Debug.event.println("[NotifyCommenters] Could not read erased entry "+r.getTractionId()+": "+xcp);
            }
            catch (JournalException xcp) { 
                Debug.event.println("[NotifyCommenters] Could not read erased entry "+r.getTractionId()+": "+xcp);
            }
            // Advanced on every path, including exceptions, so each slot index stays matched to
            // its reference.
            i++;
        }
        
        return affected;
    }  
    
    /**
     * Creates a new <i>erased</i> article event object.
     * @param trigger  The entry modification that triggered the notification
     *                 listener.
     * @param view  The SDK view instance on which the event was triggered.
     */ 
     public EraseEvent(Entry trigger, TractionView view) {
         super(trigger, view);
    }
   
}
