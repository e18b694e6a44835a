/*
 * Maps the event URL parameter of a listener request to an Event subclass, after loading the entry
 * named in the URL as the trigger. The values erase, reclassify and edit get their own classes.
 * Any other value, post and email included, yields CommentEvent when the trigger is a comment and
 * a plain Event otherwise.
 */
package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

public class EventFactory {

    /**
     * Only the static getEvent is used, so no instances are made.
     */
    private EventFactory() {}

    static Event getEvent(TractionView view) throws AuthenticationException, JournalException
    {	    	
	String eventType = view.getContext().getUrl().getParameter("event");

	// A missing or empty parameter becomes a ConfigurationException, which generate() logs without
	// sending mail.
	if (eventType == null || eventType.equals("")) {
	    throw new ConfigurationException("Configuration Error: You must have been trying to invoke the email notifer listener from a browser, but you forgot to specify an event= parameter.  Please specify event=[post|edit|reclassify|email|erase] depending which event type you want to simulate.");
	}

	Debug.event.println("[NotifySubscribers] Received ", eventType, 
			    " event; id=", view.getContext().getUrl().getEntry().toString(), 
			    "; user=``", view.getContext().getUser().getName(),
			    "''");
	
	// Failure to read the trigger propagates as AuthenticationException or JournalException.
	Entry trigger = view.getContext().getJournal().getEntry(
							 view.getContext().getUrl().getEntry(),
							 view.getMainJournalRequest());

	if (eventType.equals(NotifySubscribers.ERASE_EVENT)) {			
	    return new EraseEvent(trigger, view);			
	}
	else if (eventType.equals(NotifySubscribers.RECLASSIFY_EVENT)) {
	    return new ReclassifyEvent(trigger, view);
	}

	else if (eventType.equals(NotifySubscribers.EDIT_EVENT)) {
	    return new EditEvent(trigger, view);
	}
	else { 	    
	    if (trigger.isComment()) {
		return new CommentEvent(trigger, view);
	    }
	    else {
		return new Event(trigger, view);
	    }
	}
    }
}
