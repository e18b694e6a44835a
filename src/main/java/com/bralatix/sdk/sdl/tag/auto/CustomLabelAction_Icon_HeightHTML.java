package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CustomLabelAction_Icon_HeightHTML extends Tag
{

    public CustomLabelAction_Icon_HeightHTML(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // This writes getHeightHTML rather than the raw height; a failure in the icon
        // lookup goes to default handling.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> scope.getCurrent(CustomLabelAction.class).getIcon().getHeightHTML());
    }

}
