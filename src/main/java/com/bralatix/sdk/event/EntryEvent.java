package com.bralatix.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

/** An abstract event based on some entry in the journal. */
public abstract class EntryEvent extends Event<TractionId>
{
    public EntryEvent(Context context, EventContext eventContext, TractionId entryId)
    {
        super(context, eventContext, entryId);
    }

    /** @return the target entry's ID (e.g. the ID of the entry posted) */
    public TractionId getTargetId()
    {
        return getEventSource();
    }

    /** @return the event's referred entry */
    public Entry getTarget(CJournalRequest jreq)
    {
        try
        {
            // Every exception is logged as a warning and turned into null.
            return tryToGetTarget(jreq);
        }
        catch (Exception e)
        {
            Debug.logWarning(Debug.event,
                    e, "[" + getListenerName() + "] unable to load " + String.valueOf(eventSource) + " for entry event");
            return null;
        }
    }

    public Entry tryToGetTarget(CJournalRequest jreq) throws AuthenticationException, JournalException
    {
        // A null request means the context's default journal request is used.
        return context.getJournal().getEntry(getTargetId(),
                jreq == null ? context.getDefaultJournalRequest() : jreq);
    }
}
