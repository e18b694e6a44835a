package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.view.TractionView;

class EditEvent extends Event {	
    /** Constructs an EditEvent encapsulation of the given trigger and view. */
    public EditEvent(Entry trigger, TractionView view) {
	super(trigger, view);
    }	

    public String makeSubject(Entry affected) {
	String subject;
	try {
	    subject = "re: " + affected.getTitle();
	}
	catch (Exception e) {    
	    subject = affected.getTractionId() + " Edited";
	}

	return subject;
    }
    
    /**
     * Notification goes to the current version of the edited entry, not to the trigger as given.
     */
    public Entry[] getAffectedEntries() {
	Entry original = null;

	// If the current version cannot be read, the array holds a single null, which the caller
	// skips.
	try {
	    original = this.trigger.getCurrentVersion(view.getMainJournalRequest());
	}
	catch(AuthenticationException ax) {
	    // Swallow it; a null entry is skipped by the caller.
	} catch (JournalException e) {
	}

	return new Entry [] { original };	
    }

    protected void customizeScope(Entry affected) {
	super.customizeScope(affected);
	// Runs after the base class so the affected entry replaces the trigger as the template's
	// current entry.
	scope.setCurrentEntry(affected);
    }
}
