/*
 * Tag that writes each name/value pair into the store with putProperty, reporting every pair as a
 * change so any pair leads to a commit.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

public class PropStoreSet
	extends PropStoreTag
{

	private static final ToBooleanBiFunction<String, String> propertySetter(PropStore store)
	{
		return (name, value) -> {store.putProperty( name, value ); return true;};
	}

	@Override
	protected final boolean applyChanges(Scope context, PropStore store)
	{
		return this.forEachProperty(context, propertySetter(store));
	}
}
