/*
 * Tag that clears a store's local properties, calling clearLocalProperties once for each
 * name/value pair that forEachProperty finds.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

public final class PropStoreClear
	extends PropStoreTag
{

	private static final ToBooleanBiFunction<String, String> storeClearer(PropStore store)
	{
		return (name, value) -> {return store.clearLocalProperties();};
	}

	/**
	 * With no pairs and no unreserved attributes nothing is cleared, and false skips the commit.
	 */
	@Override
	protected final boolean applyChanges(Scope context, PropStore store)
	{
		return this.forEachProperty(context, storeClearer(store));
	}
}
