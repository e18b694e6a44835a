/*
 * Tag that writes the link of the Tip found through scope.getCurrent, with the lookup and the call
 * both inside the lambda the inherited helper runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tip;

import java.io.PrintWriter;

public final class Tip_Link extends Tag
{
    public Tip_Link(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrent(Tip.class).getLink());
	}
}
