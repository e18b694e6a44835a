package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

/**
 * This boolean tag is true if and only if the properties obtained are not
 * null, in which case they are set as the current properties.
 *
 */
public abstract class AbstractGetPropertyTag extends BooleanScopeTag {

	public final boolean isTrue(final Scope s) {
		final GetProperty props = getProperties(s);
		if (props != null) {
			PropertyProvider.setCurrentGetProperty(s, props);
			return true;
		}
		return false;
	}

	/**
	 * Returning null makes the tag false and leaves the current properties of the scope unchanged.
	 */
	protected abstract GetProperty getProperties(Scope s);

}
