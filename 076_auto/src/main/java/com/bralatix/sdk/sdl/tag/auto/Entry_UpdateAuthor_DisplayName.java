package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.UpdateAuthor.DisplayName</u>.
 */
public final class Entry_UpdateAuthor_DisplayName extends Tag {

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

		// A null entry or update author is logged as a missing object. A null display name writes
		// nothing.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getUpdateAuthor().getDisplayName());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// This clause must follow the NullPointerException clause, which is its subclass;
			// reversing them does not compile.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
