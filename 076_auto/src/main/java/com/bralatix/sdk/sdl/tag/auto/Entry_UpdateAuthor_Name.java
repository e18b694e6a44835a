package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.UpdateAuthor.Name</u>.
 */
public final class Entry_UpdateAuthor_Name extends Tag {

	/**
	 * Generates the given content.
	 *
	 * @param scope the {@link Scope} of the environment in which this
	 * <code>eval(...)</code> operation takes place (never <b>null</b>)
	 * @param out the {@link PrintWriter} to which the given content is
	 * directed (never <b>null</b>)
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out)
	throws IOException {

		// A null entry or update author is logged as a missing object. A null name writes nothing.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getUpdateAuthor().getName());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Unexpected runtime errors are logged and swallowed, so evaluation of later tags
			// continues.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
