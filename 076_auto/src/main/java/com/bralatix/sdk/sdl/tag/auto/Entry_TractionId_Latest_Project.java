/*
 * Supplies ProjectTag with the project of the getLatest result for the current entry's traction
 * id, or null when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * &lt;entry-traction-id-latest-project&gt; tag.
 * This is an automatically generated class.
 */
public final class Entry_TractionId_Latest_Project extends ProjectTag {
	protected final Project getProject(Scope sc) {
		try {
			return sc.getCurrentEntry().getTractionId().getLatest(sc.getContext()).getProject();

		} catch(NullPointerException e) {
			logMissingObjectWarning(sc,e);

		} catch (RuntimeException e) {
			logWarning(sc,e,"Unexpected SDL tag evaluation error");
		}
		// Null is the fallback after either catch, so a missing object and any other runtime error
		// produce the same value.
		return null;
	}

}
