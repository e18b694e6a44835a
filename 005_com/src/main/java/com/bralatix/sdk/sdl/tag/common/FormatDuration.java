package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DurationFormats;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Presents a duration of time in a convenient and flexible string format,
 * potentially using a custom pattern.
 * @see #getDurationValues(Scope)
 * @see #getDurationOptions(Scope)
 */
public class FormatDuration extends Tag {
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// The values come from the attributes by default, and subclasses may supply them some
		// other way.
		out.print(DurationFormats.getFormattedDuration(getDurationValues(scope),getDurationOptions(scope)));
	}
	
	/**
	 * This provides a mapping for each value presented by {@link DurationFormats.Values} to
	 * the tag's attributes.  This does not specify options.
	 * @see #getDurationOptions(Scope)
	 */
	protected DurationFormats.Values getDurationValues(Scope scope) {
		return new DurationFormats.GetPropertyValues(getAttributesAsGetProperty(scope));
	}
	
	/**
	 * Builds the formatting options from the scope's context and the tag's attributes.
	 * @see #getDurationValues(Scope)
	 */
	protected DurationFormats.Options getDurationOptions(Scope scope) {
		return new DurationFormats.GetPropertyOptions(scope.getContext(),getAttributesAsGetProperty(scope));
	}
}
