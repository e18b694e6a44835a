package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.VersionId.Entry</u>.
 */
public final class Entry_VersionId_Entry extends Tag {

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

		// String.valueOf never yields null, so a null entry reference prints as the text "null".
		// Only a null entry or version id is logged as missing.
		try {
			write_if_not_null (out,
				String.valueOf(scope.getCurrentEntry().getVersionId().getEntry()));
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Other runtime errors are logged and swallowed, so this tag writes nothing and output
			// continues.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
