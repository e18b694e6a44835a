/*
 * Evaluates to whether the current entry's traction id reports itself current for the scope's
 * context, and gives false instead if anything fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-current?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Current extends BooleanTag {
	public Entry_TractionId_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().isCurrent(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
