/*
 * Asks the latest version of the current entry's traction id whether it is a draft, giving the
 * scope's context to both calls; any failure returns false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * &lt;entry-traction-id-latest-draft?&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Draft extends BooleanTag {
	public Entry_TractionId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope sc) {
		try {
			// The context is fetched twice, once for each call.
			return sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).isDraft(sc.getContext());

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
