/*
 * Notifies the authors of entries reclassified by the trigger, but only when some added or removed
 * label is a to-do or done label. getAffectedEntries must run before getRecipients. It walks the
 * trigger's outgoing reclassifications, collects each readable target other than the trigger, and
 * sets the flag that getRecipients reads; generate() keeps that order.
 */
package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.util.ArrayList;
import java.util.List;

public class ReclassifyEvent extends Event {	
	protected ReclassificationIterator recats;
    /** Constructs a ReclassifyEvent encapsulation of the given trigger and view. */
    public ReclassifyEvent(Entry trigger, TractionView view) {
	super(trigger, view);
    }
    
    public String makeSubject(Entry affected) {
	String subject;
	try {
	    subject = "re: " + affected.getTitle();
	}
	catch (Exception e) {    
	    subject = affected.getTractionId() + " Changed Status";
	}
	return subject;
    }

	/**
	 * Once true it stays true for this event object, so one qualifying label enables mail for
	 * every affected entry.
	 */
	private boolean shouldNotify = false;
	private void determineWhetherShouldNotify(LabelName labelName) {
		if (!shouldNotify) {
			Debug.event.println("Checking label "+labelName);
			if (labelName.isToDo() || labelName.isDone()) {
				shouldNotify = true;
				Debug.event.println("Found label "+labelName+"; notification enabled.");
			}
		}
	}
	private void determineWhetherShouldNotify(Reclassification cur) {
		if (!shouldNotify) {
			List<? extends LabelName> adds = cur.getAdded();
			// Stops as soon as the flag turns on, so later labels are neither checked nor logged.
			for (int i=0, sz=adds.size(); i<sz && !shouldNotify; i++) {
				determineWhetherShouldNotify(adds.get(i));
			}
			List<? extends LabelName> rems = cur.getRemoved();
			for (int i=0, sz=rems.size(); i<sz && !shouldNotify; i++) {
				determineWhetherShouldNotify(rems.get(i));
			}
		}
	} 
	
    public Entry[] getAffectedEntries() {
	recats = this.trigger.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
	    
	ArrayList<Entry> affected = new ArrayList<Entry>();
	
    Journal journal = view.getContext().getJournal();
	
	while (recats.hasNext()) {
	    Reclassification cur = recats.nextReclassification();
	    
	    // We should skip the trigger entry itself.
	    if (cur.getTractionId().equals(trigger.getTractionId())) {
		continue;
	    }
	    // Unreadable targets are dropped rather than left as nulls, and their labels do not count
	    // toward the flag.
	    try {
	    Entry e = journal.getEntry(cur.getTractionId(), view.getMainJournalRequest());
	    affected.add(e);

		determineWhetherShouldNotify(cur);
		
	    } catch (AuthenticationException ax) {
	    	// Can't read, move on..
	    } catch (JournalException jx) {
	    	// Can't read, move on..
	    }
	}
	
	return affected.toArray(new Entry[affected.size()]);
    }

    protected void customizeScope(Entry affected) {
	super.customizeScope(affected);
	// Replaces the trigger set by the base method, so the template renders the reclassified entry.
	scope.setCurrentEntry(affected);
    }
    
    public Recipient[] getRecipients(Entry affected) {
    	if (this.shouldNotify) {
    		return super.getRecipients(affected);
    	}
    	else {
    		Debug.event.println("No notification labels; notification suppressed.");
    		// An empty array makes generate() send nothing for this entry, although its content
    		// was already built.
    		return new Recipient[0];
    	}
    }
}
