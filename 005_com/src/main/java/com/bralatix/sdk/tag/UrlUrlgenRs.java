/*
 * Prints a rapid selector URL for the rs attribute. The embedding attribute chooses the embedded
 * form when it is true.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public class UrlUrlgenRs extends Tag {

	public static final String ATTR_RS = "rs";
	public static final String ATTR_EMBEDDING = "embedding";
	
	protected boolean isForEmbedding(Scope scope) {
		// Embedding is off unless the attribute converts to true; false is the fallback handed to
		// the conversion.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EMBEDDING, scope), false);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) {
		final String rs = getAttributeValue(ATTR_RS, scope, null);
		// With no rs attribute, nothing is printed.
		if (rs != null) {
			final String url;
			if (isForEmbedding(scope)) {
				url = scope.getCurrentUrlGenerator().rapidSelectorEmbedded(rs);
			} else {
				url = scope.getCurrentUrlGenerator().rapidSelector(rs);
			}
			
			out.print(url);
		}
	}
}
