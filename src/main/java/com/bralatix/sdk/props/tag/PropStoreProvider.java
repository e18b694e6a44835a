/*
 * Single lookup yielding the property store for an SDL tag in a scope; it may throw
 * AuthenticationException.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public interface PropStoreProvider
{

	public PropStore getPropertyStore(Tag sdlTag, Scope context)
		throws AuthenticationException;
}
