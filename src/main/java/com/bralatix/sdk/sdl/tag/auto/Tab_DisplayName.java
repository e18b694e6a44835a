package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;

import java.io.PrintWriter;

public final class Tab_DisplayName extends Tag
{
    public Tab_DisplayName(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        // Takes the nearest Tab the scope holds, and failures go to default handling.
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrent(Tab.class).getDisplayName());
	}
}
