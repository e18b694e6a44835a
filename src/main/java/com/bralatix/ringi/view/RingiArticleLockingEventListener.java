package com.bralatix.ringi.view;

import com.bralatix.sdk.view.ViewAssembly;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.util.log.Debug;

/**
 * Event listener that attempts to lock a Ringi article after a new entry has
 * been posted.
 */
public final class RingiArticleLockingEventListener extends SimpleEventListener {

	public RingiArticleLockingEventListener(ViewAssembly assembly) {
		super(assembly);
	}

	public final void entryPosted(PostEvent event) {
		// The source of a post event is taken to be the new entry's ID.
		TractionId newEntryId = event.getEventSource();
		// A locking failure is logged rather than rethrown so that it cannot disrupt the posting
		// of the entry itself.
		try {
			RingiUtil.lockRingiArticle(this.context, newEntryId);
		}
		catch (RuntimeException e) {
			Debug.logError(
					e,
					"Unexpected failure attempting to set possible Ringi article lock operation following creation of new entry "
							+ newEntryId);
		}
	}
}
