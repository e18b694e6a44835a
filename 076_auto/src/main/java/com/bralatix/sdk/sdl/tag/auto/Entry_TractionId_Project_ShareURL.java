package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.TractionId.Project.ShareURL</u>.
 */
public final class Entry_TractionId_Project_ShareURL extends Tag {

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

		// Any null link in the chain from current entry to project throws NullPointerException. It
		// is logged as a missing object, and the tag writes nothing instead of failing the page.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getTractionId().getProject().getShareURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// This clause must stay ahead of the RuntimeException clause. NullPointerException is
			// a subclass, so the reversed order would not compile.
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
