/*
 * Evaluates to whether the current entry's traction id is hidden for the scope's context, and
 * answers false after logging null links and other runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-hidden?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Hidden extends BooleanTag {
	public Entry_TractionId_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().isHidden(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		// Default answer for both failure paths.
		return false;
	}

}
