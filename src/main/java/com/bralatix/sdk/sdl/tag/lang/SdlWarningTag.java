package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.TextFormat;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * This tag outputs the details of the current SDL warning.
 * </p>
 * 
 * <p>
 * Attributes:
 * <ul>
 * <li><em>format:</em> TEXT_ONLY, HTML, TEXT_ONLY_FOR_HTML, or something else. The format in which to print the
 * text; any other format prints nothing</li>
 * </ul>
 * </p>
 * 
 * <p>
 * No body
 * </p>
 * 
 */
public final class SdlWarningTag extends Tag {

	private static final String ATTR_FORMAT = "format";

	private final TextFormat format;

	public SdlWarningTag(Configuration config) {
		super(config);

		this.format = TextFormat.loadValidFormat(config, ATTR_FORMAT);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		// Set by the enclosing SdlWarnings loop for each warning.
		SDLException e = scope.getVariable("current.SDLException", SDLException.class);
		if (e == null) {
			// Outside such a loop there is no warning, so this logs and prints nothing.
			logMissingObjectWarning(scope, SDLException.class);
			return;
		} else {

			switch (format) {
			// Text for HTML uses the same HTML printer as HTML.
			case TEXT_ONLY_FOR_HTML:
				e.printDetailsHtml(out);
				break;
			case HTML:
				e.printDetailsHtml(out);
				break;
			case TEXT_ONLY:
				e.printDetails(out);
				break;
			default:
				// not recognized format, don't output anything
			}

		}
	}
}
