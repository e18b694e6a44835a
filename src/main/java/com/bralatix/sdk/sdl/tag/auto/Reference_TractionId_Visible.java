/*
 * Condition tag that checks whether the current reference's id is visible in the scope's context;
 * a null link or runtime error is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Visible extends BooleanTag
{
	public Reference_TractionId_Visible(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope _context) {
		try {
			return _context.getCurrentReference().getTractionId().isVisible(_context.getContext());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a caught failure, so errors count as not visible.
		return false;
	}
}
