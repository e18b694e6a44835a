/*
 * Passes both provider lookups straight through to the object returned by delegate(), so a
 * subclass supplies only that object and overrides just the lookups it wants to change.
 */
package com.bralatix.sdk.props.tag;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public abstract class ForwardingConfigAndPropStoreProvider
	extends ForwardingObject
	implements ConfigAndPropStoreProvider
{

	@Override
	public GetProperty getConfig(Tag protocol, Scope context)
	{
		return this.delegate().getConfig(protocol, context);
	}

	@Override
	public PropStore getPropertyStore(Tag protocol, Scope context)
		throws AuthenticationException
	{
		return this.delegate().getPropertyStore(protocol, context);
	}

	/**
	 * Narrows Guava's delegate() return type so the forwarding calls reach the provider methods
	 * without a cast.
	 */
	@Override
	protected abstract ConfigAndPropStoreProvider delegate();
}
