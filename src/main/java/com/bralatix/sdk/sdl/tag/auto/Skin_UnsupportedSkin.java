/*
 * Tag that writes the unsupported-skin value of the scope's current skin, fetched inside a lambda
 * handed to the inherited write helper rather than read up front.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Skin_UnsupportedSkin extends Tag
{
    public Skin_UnsupportedSkin(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrentSkin().getUnsupportedSkin());
	}
}
