package com.bridabex.notifycommenters.listener;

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

import com.bralatix.notifysubscribers.listener.Recipient;

import java.util.ArrayList;
import java.util.List;

/**
 * The event object representing a reclassification of an entry.  A separate
 *   instance of the <code>ReclassifyEvent</code> class represents each event
 *   occurrence.
 */
public class ReclassifyEvent extends Event {
    protected ReclassificationIterator recats;        
    
    /**
     * Creates a new <i>reclassify</i> event object.
     * @param trigger  The entry modification that triggered the notification
     *                 listener.
     * @param view  The SDK view instance on which the event was triggered.
     */
    public ReclassifyEvent(Entry trigger, TractionView view) {
        super(trigger, view);
    }
    
    /**
     * Constructs a meaningful subject line for the notification.
     * In this case, it is the title of the reclassified entry with 're:' prepended (for
     * threading purposes), or, if the title cannot be read,
     * "<i>&lt;tract_id&gt;</i> Changed Status", where <i>&lt;tract_id&gt;</i> is the
     * Traction ID of the entry.
     * @return  The subject line for the notification.
     */
    public String makeSubject(Entry affected) {
        String subject;
        try {
            subject = "re: " + affected.getTitle();
        }
        catch (Exception e) {
            subject = "" + affected.getTractionId() + " Changed Status";
        }
        return subject;
    }
    
    /**
     * Instance state set while getAffectedEntries runs; getRecipients depends on it, so that
     * method must be called first.
     */
    private boolean shouldNotify = false;
    
    private void determineWhetherShouldNotify(LabelName labelName) {
    	if (!shouldNotify) {
    		Debug.event.println("Checking label "+labelName);
    		// Only to-do or done label changes make a reclassification worth notifying.
    		if (labelName.isToDo() || labelName.isDone()) {
        		shouldNotify = true;
        		Debug.event.println("Found label "+labelName+"; notification enabled.");
        	}
    	}
    }
    
    private void determineWhetherShouldNotify(Reclassification cur) {
    	if (!shouldNotify) {
    		List<? extends LabelName> adds = cur.getAdded();
    		int sz = adds.size();
    		// Stops scanning once a qualifying label is found.
    		for (int i = 0; i < sz && !shouldNotify; i++)
    			determineWhetherShouldNotify(adds.get(i));
    		
    		List<? extends LabelName> rems = cur.getRemoved();
    		sz = rems.size();
    		for (int i = 0; i < sz && !shouldNotify; i++)
    			determineWhetherShouldNotify(rems.get(i));
    	}
    }
    
    /**
     * Determines which entries were reclassified by this modification, examining
     * the reclassifications referenced by the trigger entry.
     * @return  The list of entries affected by this modification.
     */
    public Entry[] getAffectedEntries() {
    	recats = trigger.getReferences().
    			getReclassifications(Reference.DIRECTION_OUTGOING);
    	
    	ArrayList<Entry> affected = new ArrayList<Entry>();
    	Journal journal = view.getContext().getJournal();
        
    	while(recats.hasNext()) {
        	Reclassification cur = recats.nextReclassification();
        	// skip our own Entry, don't report it as affected
        	if (cur.getTractionId().equals(trigger.getTractionId()))
        		continue;
        	try {
        		affected.add(journal.getEntry(cur.getTractionId(), view.getMainJournalRequest()));
        		// Runs only after the entry is read successfully, so unreadable entries do not
        		// enable notification.
        		determineWhetherShouldNotify(cur);
        	}
        	catch (AuthenticationException xcp ) {
        	}
        	catch (JournalException xcp) {
        	}        	
        }	
    	return affected.toArray(new Entry[affected.size()]);
    }
    
    
    protected void customizeScope(Entry affected) {
    	super.customizeScope(affected);
    	// The reclassified entry replaces the trigger as the current entry for the template.
    	scope.setCurrentEntry(affected);
    }    
    
    public Recipient[] getRecipients(Entry affected) {
    	// Every affected entry gets the same answer, because the flag covers the whole event and
    	// not a single entry.
    	if (shouldNotify)
    		return super.getRecipients(affected);
    	else {
    		Debug.event.println("No notification labels; notification suppressed.");
    		return new Recipient[0];
    	}
    }
}
