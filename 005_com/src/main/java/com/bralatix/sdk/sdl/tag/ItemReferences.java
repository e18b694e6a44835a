/*
 * Builds the reference iterator for the current item, choosing references by verb, by numeric type
 * mask, or all of them. It returns null when no item is in scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

public class ItemReferences extends References {
	public ItemReferences(Configuration config) {
		super(config);
	}

	@Override
	public ReferenceIterator getReferenceIterator(Scope scope) {
		ReferenceIterator iter = null;
		
		loadProperties(scope);

		Item item = scope.getCurrentItem();
		if (item != null) {
			ItemReferenceSet xrefs = item.getReferences();

			// A fixedDirection of -1 means no fixed direction, so the direction is read from the
			// tag's attribute instead.
			int direction = fixedDirection;
			if (direction == -1) {
				direction = getDirectionFromAttribute(this, scope);
			}

			String verb = fixedVerb;
			if (verb == null) {
				verb = getAttributeValue("verb", scope, null);
			}

			// A verb, whether fixed or from the attribute, takes priority, and typemask is then
			// ignored.
			if (verb != null) {
				iter = xrefs.getReferences(verb, direction);

			} else {
				int referenceTypeMask = -1;
				String typemask = getAttributeValue("typemask", scope, null);
				if (typemask != null) {
					// A typemask that cannot be parsed falls back to -1, the same as an absent
					// one. For example, typemask="abc" lists all references with no direction
					// applied.
					referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
				}

				if (referenceTypeMask != -1) {
					iter = xrefs.getReferences(referenceTypeMask, direction);

				} else {
					iter = xrefs.getAllReferences();
				}
			}
		}

		return iter;
	}
}
