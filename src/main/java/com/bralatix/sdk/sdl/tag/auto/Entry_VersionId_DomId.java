package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.VersionId.DomId</u>.
 */
public final class Entry_VersionId_DomId extends Tag {
	public Entry_VersionId_DomId(Configuration configuration) {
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

		// A null entry or version id is logged as a missing object. A null DOM id is skipped by
		// write_if_not_null.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getVersionId().getDomId());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Other runtime errors are logged, not propagated, so the rest of the output is still
			// produced.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
