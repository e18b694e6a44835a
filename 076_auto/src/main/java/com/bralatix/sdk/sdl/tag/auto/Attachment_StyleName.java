/*
 * Emits the style name of the scope's current attachment, leaving the output untouched when
 * evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_StyleName extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getStyleName());
		} catch (NullPointerException e) {
			// This catch comes before the RuntimeException one because Java rejects a subclass
			// catch placed after its superclass.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
