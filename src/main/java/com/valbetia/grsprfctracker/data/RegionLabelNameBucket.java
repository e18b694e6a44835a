/*
 * Region label bucket, scoped by entry project, that delegates to the region bucket of the shared
 * `CountrySet` instance.
 */
package com.valbetia.grsprfctracker.data;

import com.valbetia.grsprfctracker.CountrySet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;

public final class RegionLabelNameBucket
	extends
		EntryProjectScopedLabelNameBucket
{
	public RegionLabelNameBucket(
		Configuration config )
	{
		super( config );
	}

	@Override
	protected final LabelNameBucket delegate()
	{
		return CountrySet.getInstance().getRegionLabelNameBucket();
	}
}
