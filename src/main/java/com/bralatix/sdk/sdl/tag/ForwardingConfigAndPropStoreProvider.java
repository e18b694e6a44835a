package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/** Forwards to another {@link ConfigAndPropStoreProvider}. Meant to be used as
  *  the basis for decorating another {@link ConfigAndPropStoreProvider} in order to
  *  do wrapper operations on the returned data.
  */
public abstract class ForwardingConfigAndPropStoreProvider extends ForwardingObject
		implements ConfigAndPropStoreProvider {

	@Override
	public GetProperty getConfig(Tag tag, Scope scope) {
		// Each call goes to delegate() anew, so a subclass may return a different provider each
		// time.
		return delegate().getConfig(tag, scope);
	}

	@Override
	public PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
		// AuthenticationException from the delegate passes through unchanged.
		return delegate().getPropertyStore(tag, scope);
	}

	/**
	 * Redeclared with the narrower return type so the forwarding methods can call the provider
	 * interface without casting.
	 */
	@Override
	protected abstract ConfigAndPropStoreProvider delegate();
}
