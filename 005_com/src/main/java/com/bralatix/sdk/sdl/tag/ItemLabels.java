package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.Map;

/**
 * Tag to create a list of labels for the current item.  If "on this page" data is
 * available, the labels are combined with that data for rendering.
 * 
 */
public final class ItemLabels extends AbstractItemLabels {
	public ItemLabels(Configuration config) {
		super(config);
	}

    
	/**
	 * Get the Labels to render.
	 */
	@Override
	protected final LabelsTag.Labels getLabels(Scope s) {
		final Item item = getItem(s);
		// No item means no labels; a null result is returned rather than an empty set.
		if(item == null) return null;
		
		final Map<String, OnThisPageEntry> onThisPageData = getOnThisPageData(s);
		// Without on-this-page data, plain labels are used; otherwise they are merged with the
		// data keyed by this item's TractionId.
		if (onThisPageData == null) return new LabelsTag.SimplestLabels<>(getBaseIterator(s));
		return new LabelsTag.LabelsWithOnThisPage<>(getBaseIterator(s), 
				item.getTractionId(), s.getCurrentJournalRequest(), onThisPageData);
	}
}
