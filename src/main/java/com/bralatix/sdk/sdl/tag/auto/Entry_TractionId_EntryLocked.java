/*
 * Reports whether the current entry's traction id is entry-locked for the scope's context, and
 * turns missing objects and runtime errors into a logged false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-entry-locked?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_EntryLocked extends BooleanTag {
	public Entry_TractionId_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().isEntryLocked(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
