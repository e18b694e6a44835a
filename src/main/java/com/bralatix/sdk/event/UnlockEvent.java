package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Event that fires when an {@link Entry} is unlocked.
 */
public class UnlockEvent extends StatusChangeEvent {

	/**
	 * Creates a {@link UnlockEvent}.
	 * 
	 * @param context {@link Context} in which the event was generated
	 * @param eventContext the raw {@link EventContext} to create with
	 * @param id              {@link TractionId} of the entry that was
	 *                        unlocked
	 */
	public UnlockEvent(Context context, EventContext eventContext, TractionId id) {
		// 1024 selects the reference type that getTargetReferences looks up for unlock events.
		super(context, eventContext, id, 1024);
	}

	/**
	 * Gets the event type, which is <i>unlock</i>.
	 */
	@Override
    public String getEventType() {
		// This string must match the "unlock" case that SimpleEventListener dispatches on.
		return "unlock";
	}

	/**
	 * Gets the {@link Entry} that this {@link UnlockEvent} was created from.
	 * 
	 * @param jreq the {@link CJournalRequest} used to fetch data
	 * 
	 * @return the target {@link Entry}
	 * 
	 * @see #getTarget(CJournalRequest)
	 */
	public Entry getUnlockEntry(CJournalRequest jreq) {
		// Same as getTarget; the result may be null if the entry cannot be retrieved.
		return getTarget(jreq);
	}
}
