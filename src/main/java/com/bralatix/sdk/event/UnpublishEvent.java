package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that fires when an {@link Entry} is unpublished.
 */
public class UnpublishEvent extends StatusChangeEvent {

	/**
	 * Creates a {@link UnpublishEvent}.
	 * 
	 * @param context {@link Context} in which the event was generated
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param id              {@link TractionId} of the entry that was
	 *                        unpublished
	 */
	public UnpublishEvent(Context context, EventContext eventContext, TractionId id) {
		// 2048 selects the reference type that getTargetReferences looks up for unpublish events.
		super(context, eventContext, id, 2048);
	}

	/**
	 * Gets the event type, which is <i>unpublish</i>.
	 */
	@Override
    public String getEventType() {
		// This string must match the "unpublish" case that SimpleEventListener dispatches on.
		return "unpublish";
	}

	/**
	 * Gets the {@link Entry} that this {@link UnpublishEvent} was created from.
	 * 
	 * @param jreq the {@link CJournalRequest} used to fetch data
	 * 
	 * @return the target {@link Entry}
	 * 
	 * @see #getTarget(CJournalRequest)
	 */
	public Entry getUnpublishEntry(CJournalRequest jreq) {
		// Same as getTarget; the result may be null if the entry cannot be retrieved.
		return getTarget(jreq);
	}
}
