/*
 * Supplies the base HTML icon image tag with the icon of the CustomLabelAction current in the
 * given scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

final public class CustomLabelAction_Icon extends AbstractHTMLIconImage
{

    /**
     * Keeps no fields of its own; the configuration goes straight to the base class.
     */
    public CustomLabelAction_Icon(Configuration config)
    {
        super(config);
    }

    @Override
	protected final Icon getIcon(Scope scope)
    {
        // A failure in the chain yields a null icon.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrent(CustomLabelAction.class).getIcon(), null);
    }

}
