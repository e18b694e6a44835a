/*
 * Template tag that writes a volume URL: eval gives the inherited write helper a lambda that reads
 * the volume attribute and calls volume on the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Produces a URL for the given volume.
 */
final public class TractionUrlGenerator_volume extends Tag {
	public TractionUrlGenerator_volume(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// The attribute arrives as a string with a null default and is turned into a char by
			// string2char before volume is called.
			return scope.getCurrentUrlGenerator().volume(NativeTypeConversion.string2char(getAttributeValue("volume", scope, null)));
		});
	}
}
