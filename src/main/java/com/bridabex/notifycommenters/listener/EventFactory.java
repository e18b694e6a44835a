package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

/**
 * Makes the event object for the event that invoked the listener: the request's "event" parameter
 * names it, and the request's entry is its trigger.
 */
class EventFactory {

    private EventFactory() {}

    static Event getEvent(TractionView view) throws AuthenticationException, JournalException {
        String eventType = view.getContext().getUrl().getParameter("event");
        if (eventType == null || eventType.equals("")) {
            throw new ConfigurationException("Configuration Error: no event= parameter; specify event=[edit|reclassify|erase].");
        }
        Debug.event.println("[NotifyCommenters] Received ", eventType, " event; id=", view.getContext().getUrl().getEntry().toString());
        Entry trigger = view.getContext().getJournal().getEntry(view.getContext().getUrl().getEntry(), view.getMainJournalRequest());
        if (eventType.equals(NotifyCommenters.ERASE_EVENT)) {
            return new EraseEvent(trigger, view);
        } else if (eventType.equals(NotifyCommenters.RECLASSIFY_EVENT)) {
            return new ReclassifyEvent(trigger, view);
        } else if (eventType.equals(NotifyCommenters.EDIT_EVENT)) {
            return new EditEvent(trigger, view);
        } else {
            return new Event(trigger, view);
        }
    }
}
