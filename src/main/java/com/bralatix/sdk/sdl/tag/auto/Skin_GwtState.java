/*
 * Tag that writes the current skin's GWT state for the value of this tag's type attribute, which
 * is read with null as third argument inside the lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Skin_GwtState extends Tag
{
    public Skin_GwtState(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrentSkin().getGwtState(getAttributeValue("type", scope, null)));
	}
}
