package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.view.TractionView;

/**
 * Used by EventFactory when the event occurs on a comment entry.
 *
 */
class CommentEvent extends Event {	
    
    /** Constructs a CommentEvent encapsulation of the given trigger and view. */
    public CommentEvent(Entry trigger, TractionView view) {
	super(trigger, view);
    }

    public Entry [] getAffectedEntries() {
	// The comment root is the entry the comment thread hangs from, so subscribers hear about the
	// parent post rather than the comment itself.
	return new Entry []{ trigger.getCommentRoot().getEntry() };
    }

    public String makeSubject(Entry affected) {
	String subject;
	try {
	    subject = "re: " + affected.getTitle();
	}
	catch (Exception e) {
	    subject = "Comment posted on " + affected.getTractionId();
	}
	
	return subject;
    }
}
