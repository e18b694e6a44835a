/*
 * Template boolean tag that is true when the scope has a current entry that the print-control
 * rules allow to be printed.
 */
package com.bralatix.controlprint.sdl.tag;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class EntryControlPrintAllowed extends BooleanTag {

	public EntryControlPrintAllowed(final Configuration config) {
		super(config);
	}

	public final boolean isTrue(final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		// With no current entry the tag is false, not true, even in uncontrolled spaces.
		if (entry == null) {
			return false;
		}
		return ControlPrintUtil.printingAllowed(entry);
	}
}
