/*
 * Turns an erase trigger into notifications for the entries it erased. The trigger's outgoing
 * REFERENCES references are taken as the erased entries, and each is loaded through the main
 * journal request. Recipients and SDL content come from Event, and the subject tells the author
 * the post was erased.
 */
package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

public class EraseEvent extends Event {		
    protected ReclassificationIterator recats;

    public String makeSubject(Entry affected) {
	return "Your post " + affected.getTractionId() + " was erased";
    }

    public Entry[] getAffectedEntries() {
	// References from the trigger to the erased entries
	ReferenceIterator erased = this.trigger.getReferences().getReferences(ReferenceType.REFERENCES, Reference.DIRECTION_OUTGOING);

	// Sized to the number of references so each reference keeps its own slot; a slot stays null
	// when its entry is a comment or cannot be read, and generate() skips null slots.
	Entry [] affected = new Entry[erased.size()]; 

	int i = 0;

	while (erased.hasNext()) {
	    Reference r = erased.next();

	    try {
		Entry e = view.getContext().getJournal().getEntry(r.getTractionId(), view.getMainJournalRequest());

		if (!e.isComment()) {
		    affected[i] = e;
		}
		else {
		    Debug.event.println("[NotifySubscribers] Skipping notifaction of erasure of comment " + e.getTractionId());
		}
	    }
	    catch(AuthenticationException ax) {
		Debug.event.println("[NotifySubscribers] Could not read erased entry " + r.getTractionId() + ": " + ax);
	    } catch (JournalException e) {
		Debug.event.println("[NotifySubscribers] Could not read erased entry " + r.getTractionId() + ": " + e);
	    }

	    // Advanced after every reference, skipped ones included, so three references whose second
	    // is a comment give [e1, null, e3].
	    ++i;
	}

	return affected;
    }

    public EraseEvent(Entry trigger, TractionView view) {
	super(trigger, view);
    }
}
