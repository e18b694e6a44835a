/*
 * Lists the entries tagged on the current entry, sorted with
 * TomUtil.RAW_RISK_RATING_ORDER_DESCENDING instead of the inherited ordering.
 */
package com.bralatix.tom.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryTaggedEntries;
import com.bralatix.tom.TomUtil;

import java.util.Comparator;

public final class ThreatRisks extends SimpleCustomEntryTaggedEntries {
	public ThreatRisks(Configuration config) {
		super(config);
	}

	@Override
	protected final Comparator<? super Entry> getCustomSortComparator(Scope scope) {
		return TomUtil.RAW_RISK_RATING_ORDER_DESCENDING;
	}

}
