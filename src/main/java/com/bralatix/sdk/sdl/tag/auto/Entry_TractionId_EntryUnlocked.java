/*
 * Reports whether the current entry's traction id is entry-unlocked in the scope's context,
 * calling its own method rather than negating the locked check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-entry-unlocked?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_EntryUnlocked extends BooleanTag {
	public Entry_TractionId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().isEntryUnlocked(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		// Because failures also give false, this tag and the locked tag can both be false for the
		// same entry.
		return false;
	}

}
