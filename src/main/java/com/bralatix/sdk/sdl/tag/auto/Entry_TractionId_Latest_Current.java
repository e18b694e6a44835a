/*
 * Resolves the latest version of the current entry's traction id, then asks that version whether
 * it is current; failures are logged and answered as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-latest-current?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Current extends BooleanTag {
	public Entry_TractionId_Latest_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			// A null latest version also ends up in the NullPointerException handler.
			return sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).isCurrent(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
