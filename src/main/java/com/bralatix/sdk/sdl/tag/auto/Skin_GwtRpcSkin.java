/*
 * Boolean tag reporting whether the scope's current skin is a GWT RPC skin, checked by the
 * inherited helper with false as last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Skin_GwtRpcSkin extends BooleanTag
{
    public Skin_GwtRpcSkin(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSkin().isGwtRpcSkin(), false);
	}
}
