/*
 * Tells whether the scope's current section shows labels.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Section_ShowLabels extends BooleanTag
{
	public final boolean isTrue(Scope _context) {
		try {
			return _context.getCurrentSection().getShowLabels();
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a logged failure, so the absence of a current section reads as labels
		// hidden.
		return false;
	}
}
