/*
 * Tag that writes the short display name of the Tab found through scope.getCurrent, with the
 * lookup and the call both inside the lambda the inherited helper runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;

import java.io.PrintWriter;

public final class Tab_ShortDisplayName extends Tag
{
    public Tab_ShortDisplayName(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrent(Tab.class).getShortDisplayName());
	}
}
