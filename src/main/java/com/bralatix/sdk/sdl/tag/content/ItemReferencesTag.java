package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the references of the current {@link Item}.
 * 
 * <p>The references are chosen by, in order:
 * <ol>
 *   <li>a verb (the fixed verb, else the <em>verb</em> attribute) and a direction</li>
 *   <li>a <em>typemask</em> attribute and a direction</li>
 *   <li>otherwise all references</li>
 * </ol>
 * 
 * <p>The direction is the fixed direction, else the one given by the tag's attributes.
 */
public class ItemReferencesTag extends ConfigurableItemReferencesTag {
	/** {@inheritDoc} */
	public ItemReferencesTag(Configuration config) {
		super(config);
	}

	// ==========================================================================
	//   Interesting Methods
	// ==========================================================================

	/** {@inheritDoc} */
	@Override
	protected final ReferenceIterator getReferenceIterator(Scope scope, Item item) {
		ItemReferenceSet xrefs = item.getReferences();

		// A value of -1 marks no fixed direction, so the tag attribute decides.
		int direction = fixedDirection;
		if (direction == -1) {
			direction = getDirectionFromAttribute(this, scope);
		}

		String verb = fixedVerb;
		if (verb == null) {
			verb = getAttributeValue("verb", scope);
		}

		// verb-based lookup
		if (verb != null) {
			// A verb wins outright; typemask is ignored whenever a verb is present.
			return xrefs.getReferences(verb, direction);
		}

		// type-mask lookup, -1 means none given
		int referenceTypeMask = -1;
		String typemask = getAttributeValue("typemask", scope);
		if (typemask != null) {
			// An unparsable typemask becomes -1 and falls through to all references.
			referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
		} 

		if (referenceTypeMask != -1) {
			return xrefs.getReferences(referenceTypeMask, direction);
		} 

		// if nothing is overriding, we just deliver all our references
		return xrefs.getAllReferences();
	}
}
