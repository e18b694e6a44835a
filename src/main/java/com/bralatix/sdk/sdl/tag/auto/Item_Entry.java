/*
 * Supplies the AbstractCustomEntryTag base with the single Entry of the scope's current item.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractCustomEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Item_Entry extends AbstractCustomEntryTag {
	public Item_Entry(final Configuration configuration) {
		super(configuration);
	}

	protected final Entry getSingleEntry(final Scope scope) {
		// The entry is fetched only when the helper calls the lambda, with null as the helper's
		// last argument.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().getEntry(), null);
	}
}
