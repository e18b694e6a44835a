package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the labels attached to the current {@link Item} object.
 * 
 *   <p>By default, only includes normal Labels -- system labels are not
 * included unless <code>system="true"</code> or <code>all="true"</code> is passed.
 * 
 *   <p>In proxy mode (see {@link AbstractItemLabels}),
 * {@link Item#getProxyLabels()} is used to resolve the labels
 * instead of {@link Item#getLabels()}.
 * 
 * <p>Resolves the {@link Item} from the current {@link Scope#getCurrentItem()}.
 * 
 */
public final class ItemLabels extends AbstractItemLabels {
	/** {@inheritDoc} */
	public ItemLabels(Configuration config) {
		super(config);
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Item getItem(Scope scope) {
		// Returning null here lets the loop run zero times after the warning is logged.
		Item item = scope.getCurrentItem();
		if (item == null) {
			logMissingObjectWarning(scope, Item.class);
			return null;
		}

		return item;
	}
}
