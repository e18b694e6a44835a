package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.TractionId.SectionId</u>.
 */
public final class Entry_TractionId_SectionId extends Tag {
	public Entry_TractionId_SectionId(Configuration configuration) {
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

		// A null entry or TractionId throws NullPointerException inside this block. That is logged
		// as a missing object, and nothing is written.
		try {
			write_if_not_null (out,
				scope.getCurrentEntry().getTractionId().getSectionId());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Other runtime failures are also swallowed and logged, so one bad tag never aborts
			// the rest of the output.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
