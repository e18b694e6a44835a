package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CustomLabelAction_Icon_AltText extends Tag
{

    public CustomLabelAction_Icon_AltText(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // The getIcon call runs inside the lambda, so a missing action or icon goes to
        // default handling.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> scope.getCurrent(CustomLabelAction.class).getIcon().getAltText());
    }

}
