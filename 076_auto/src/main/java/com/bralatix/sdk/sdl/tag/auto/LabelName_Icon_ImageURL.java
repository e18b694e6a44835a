/*
 * Writes the image URL of the label name's icon, combining two scope inputs: the current journal
 * request selects the icon and the current URL generator builds its address.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class LabelName_Icon_ImageURL extends Tag {
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {	
		try {
			final LabelName v = (LabelName)scope.getVariable("current.LabelName", LabelName.class);
			write_if_not_null(out, v.getIcon(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
