/*
 * Prints a show-references URL for the current entry, or "#" when there is no current entry. The
 * reference type comes first from a fixed type in the tag's configuration, if that is set and
 * valid. Failing that it comes from the typeid attribute, and with neither the URL is built
 * without a type.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.References;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlUrlgenShowReferences extends Tag {

	public static final String ATTR_TYPEID = "typeid";
	public static final String PROP_TYPEID = "typeid";

	/**
	 * Configuration is read once per tag instance, on the first eval that finds a current entry.
	 * This flag and fixedType keep their values across later evals.
	 */
	private boolean loadedProperties = false;
	private ReferenceType fixedType = null;

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		final Entry msg = scope.getCurrentEntry();
		if (msg != null) {

			if (!loadedProperties) {
				// mark that we've eagerly loaded all the preferences
				loadedProperties = true;

				final String typeid = SimpleProperties.loadString(
						getConfiguration(), PROP_TYPEID, null);
				if (typeid != null) {
					fixedType = References.getTypeFromString(scope, typeid);
					// An invalid configured type is reset to null, so every later eval falls back
					// to the typeid attribute.
					if (!fixedType.isValid()) {
						fixedType = null;
					}
				}
			}

			// A valid configured type overrides the typeid attribute completely.
			if (fixedType != null) {
				out.print(scope.getCurrentUrlGenerator().showReferences(
						msg.getTractionId(), fixedType));
			} else {
				final String typeid = getAttributeValue(ATTR_TYPEID, scope,
						null);

				if (typeid != null) {
					final ReferenceType type = References.getTypeFromString(
							scope, typeid);

					out.print(scope.getCurrentUrlGenerator().showReferences(
							msg.getTractionId(), type));
				} else {
					out.print(scope.getCurrentUrlGenerator().showReferences(
							msg.getTractionId()));
				}
			}
		} else {
			out.print("#"); // placeholder link when there is no current entry
		}
	}
}
