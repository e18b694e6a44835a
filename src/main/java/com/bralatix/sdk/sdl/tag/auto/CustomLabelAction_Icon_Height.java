/*
 * Writes the height of the icon on the scope's current CustomLabelAction as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CustomLabelAction_Icon_Height extends Tag
{

    public CustomLabelAction_Icon_Height(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // The current action is found by class through getCurrent; String.valueOf turns the height
        // into text, so a height of 16 is written as "16".
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> String.valueOf(scope.getCurrent(CustomLabelAction.class).getIcon().getHeight()));
    }

}
