/*
 * Boolean tag asking the current skin whether the type attribute's value, read with null as third
 * argument, names a GWT view, with false as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Skin_GwtView extends BooleanTag
{
    public Skin_GwtView(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSkin().isGwtView(getAttributeValue("type", scope, null)), false);
	}
}
