package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.UpdateAuthor.Id</u>.
 */
public final class Entry_UpdateAuthor_Id extends Tag {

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

		// String.valueOf never returns null, so write_if_not_null always writes here. A null id
		// would print as the text "null".
		try {
			write_if_not_null (out,
				String.valueOf(scope.getCurrentEntry().getUpdateAuthor().getId()));
		} catch (NullPointerException e) {
			// This is reached only for a null entry or update author, not for a null id.
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
