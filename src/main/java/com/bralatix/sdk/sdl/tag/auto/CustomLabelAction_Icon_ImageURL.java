/*
 * Writes the image URL of the icon on the scope's current CustomLabelAction.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CustomLabelAction_Icon_ImageURL extends Tag
{

    public CustomLabelAction_Icon_ImageURL(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // getImageURL is built with the scope's current URL generator; the action lookup by class
        // and the icon access both run inside the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> scope.getCurrent(CustomLabelAction.class).getIcon().getImageURL(scope.getCurrentUrlGenerator()));
    }

}
