/*
 * Uses the shared CountrySet country bucket as the delegate, so the parent's project-prefixing
 * form parsing applies to country values.
 */
package com.valbetia.grsprfctracker.data;

import com.valbetia.grsprfctracker.CountrySet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;

public final class CountryLabelNameBucket extends EntryProjectScopedLabelNameBucket {

	public CountryLabelNameBucket(final Configuration config) {
		super(config);
	}

	@Override
	protected final LabelNameBucket delegate() {
		return CountrySet.getInstance().getCountryLabelNameBucket();
	}

}
