/*
 * Reports whether the latest version of the current entry's traction id is published in the
 * scope's context; a missing link or other runtime error is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-latest-published?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Published extends BooleanTag {
	public Entry_TractionId_Latest_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).isPublished(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		// Both catch paths fall through to this default.
		return false;
	}

}
