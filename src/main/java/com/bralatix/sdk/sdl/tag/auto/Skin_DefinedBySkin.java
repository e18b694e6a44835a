/*
 * Boolean tag asking the current skin whether it defines the value of this tag's type attribute,
 * read with null as third argument inside the helper's lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Skin_DefinedBySkin extends BooleanTag
{
    public Skin_DefinedBySkin(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentSkin().isDefinedBySkin(getAttributeValue("type", scope, null)), false);
	}
}
