package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents <u>Entry.TractionId.Type</u>.
 */
public final class Entry_TractionId_Type extends Tag {
	public Entry_TractionId_Type(Configuration configuration) {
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

		// Because of String.valueOf, a null type prints as the text "null". Only a null entry or
		// TractionId leads to the missing-object warning.
		try {
			write_if_not_null (out,
				String.valueOf(scope.getCurrentEntry().getTractionId().getType()));
		} catch (NullPointerException e) {
			// This clause must stay ahead of the RuntimeException clause, since
			// NullPointerException is a subclass of it.
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}
	}
}
