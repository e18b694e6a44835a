/*
 * Gives skin tags a fixed object type of Skin, which subclasses cannot override.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractObjectTag;
import com.bralatix.sdk.skin.Skin;

public abstract class AbstractSkinTag extends AbstractObjectTag<Skin> {
	@Override
	protected final Class<Skin> getType( Scope scope ) {
		return Skin.class;
	}
}
