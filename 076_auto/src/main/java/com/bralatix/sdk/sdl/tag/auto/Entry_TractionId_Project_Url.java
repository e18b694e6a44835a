package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.TractionId.Project.Url</u>.
 */
public final class Entry_TractionId_Project_Url extends Tag {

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

		// A null entry, TractionId or project stops the chain. Nothing is written for this tag,
		// and the failure is only logged.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// This clause must precede the RuntimeException clause because NullPointerException is
			// its subclass.
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
