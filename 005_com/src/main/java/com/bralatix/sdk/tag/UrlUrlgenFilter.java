/*
 * Tag that turns each of its attributes into a filter modification and prints what the current URL
 * generator's modifyFilter returns for that list.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.TractionUrlGenerator.FilterModification;
import com.bralatix.sdk.TractionUrlGenerator.FilterModification.Type;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Modify the filter in the current url generator
 */
public class UrlUrlgenFilter extends Tag {
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {

		final ArrayList<TractionUrlGenerator.FilterModification> mods =
			new ArrayList<FilterModification>();

		// Modifications keep the attributes' order, so repeated or conflicting names are passed on
		// in the order they were written.
		for (Attribute attribute : getAttributes()) {
			final String name = attribute.getName();
			final String value = attribute.eval(scope);

			Type type;
			// The attribute name chooses the kind. remove and set map directly; add and any other
			// name become ADD, so an unknown name adds its value instead of being rejected.
			switch (name) {
			case "remove":
				type = Type.REMOVE;
				break;
			case "set":
				type = Type.SET;
				break;
			case "add": // add is the default
			default:
				type = Type.ADD;
				break;
			}

			mods.add(new FilterModification(type, value));
		}

		out.print(
			scope.getCurrentUrlGenerator().modifyFilter(mods));
	}
}
