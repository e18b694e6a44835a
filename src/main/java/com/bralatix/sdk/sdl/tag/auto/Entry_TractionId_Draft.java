/*
 * Tests whether the current entry's traction id is a draft in the scope's context, and logs a
 * warning and returns false when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-draft?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Draft extends BooleanTag {
	public Entry_TractionId_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().isDraft(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the catches has logged a warning.
		return false;
	}

}
