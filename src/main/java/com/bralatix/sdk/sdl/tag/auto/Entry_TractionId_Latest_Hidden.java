/*
 * Evaluates to whether the latest version of the current entry's traction id is hidden in the
 * scope's context, and logs a warning and gives false if evaluation throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-latest-hidden?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Hidden extends BooleanTag {
	public Entry_TractionId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).isHidden(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			// Any runtime failure other than a null pointer is logged with a generic message.
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
