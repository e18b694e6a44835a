package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

/**
 * 'edit' event, notifying the editing of an existing entry.
 * 
 * <p>
 * The event's target will be the original entry that was edited, i.e. {@code getTargetId().isOriginal()} will always
 * return {@code true}. To retrieve the exact version of the entry, use
 * {@link #getCurrentVersion(CJournalRequest)} or {@link #getPreviousVersion(CJournalRequest)}.
 * </p>
 */
public class EditEvent extends EntryEvent
{
    public EditEvent(Context context, EventContext eventContext, TractionId entryId)
    {
        super(context, eventContext, entryId);
    }

    @Override
    public String getEventType()
    {
        return Event.EDIT;
    }

    @Override
    public TractionId getTargetId()
    {
        // Always strips the version, so the target ID refers to the original entry and not to the
        // exact version edited.
        return super.getTargetId().getOriginal();
    }

    /**
     * @return the edited entry, which is equivalent to {@link #getTarget(CJournalRequest)}
     */
    public Entry getUpdatedEntry(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }

    /**
     * @return the current version of the edited entry, which is equivalent to
     *         {@link #getExactEntry(CJournalRequest)}
     */
    public Entry getCurrentVersion(CJournalRequest jreq)
    {
        // This resolves the eventSource ID through getExactEntry; getPreviousVersion resolves the
        // version before it.
        return getExactEntry(jreq);
    }

    /**
     * @return the version of the edited entry before this edit
     */
    public Entry getPreviousVersion(CJournalRequest jreq)
    {
        return getExactEntry(jreq, eventSource.getPreviousVersion(context));
    }

    // Internal

    public Entry getExactEntry(CJournalRequest jrequest)
    {
        // Uses the raw eventSource, not getTargetId, so the exact version is kept.
        return getExactEntry(jrequest, eventSource);
    }

    protected Entry getExactEntry(CJournalRequest jrequest, TractionId id)
    {
        // Any failure is logged and turned into null, so callers must check for null.
        try
        {
            return context.getJournal().getExactEntry(id,
                    jrequest == null ? context.getDefaultJournalRequest() : jrequest);
        }
        catch (Exception e)
        {
            Debug.event.println("[", getListenerName(), "] Unexpected exception:");
            Debug.event.printStackTrace(e);
        }
        return null;
    }
}
