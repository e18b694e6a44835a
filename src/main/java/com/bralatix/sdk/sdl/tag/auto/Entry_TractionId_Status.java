package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.TractionId.Status</u>.
 */
public final class Entry_TractionId_Status extends Tag {
	public Entry_TractionId_Status(Configuration configuration) {
		super(configuration);
	}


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

		// String.valueOf turns a null object into the text "null". A null status therefore prints
		// "null" rather than being skipped by write_if_not_null.
		try {
			write_if_not_null (out,
				String.valueOf(scope.getCurrentEntry().getTractionId().getStatus(scope.getContext())));
		} catch (NullPointerException e) {
			// This is reached only when the entry or TractionId is null, not when the status
			// itself is null.
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
