/*
 * Decides this boolean tag by asking whether the current reference's traction id is published in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Published extends BooleanTag
{
	public Reference_TractionId_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope _context) {
		try {
			return _context.getCurrentReference().getTractionId().isPublished(_context.getContext());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the catches, so a missing object or any other runtime error
		// makes the tag evaluate as false.
		return false;
	}
}
