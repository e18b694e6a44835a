/*
 * Gives title and lead items the standard SHOW display option and every other item an empty option
 * set.
 */
package com.bralatix.portlet;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.view.EntryFormat;

import java.util.Set;

class CollectionEntryFormat extends EntryFormat {

	public Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, Item item) {
		if (item.isTitle() || item.isLead()) {
			return ImmutableSet.of(Item.StandardDisplayOption.SHOW);
		}
		else {
			// An empty set grants no display option, SHOW included.
			return ImmutableSet.of();
		}
	}
}
