/*
 * Supplies the LabelName of the current Label to AbstractLabelNameTag by overriding its
 * getLabelName hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractLabelNameTag;

/**
 * Context = {@link Label}
 * <br>
 * <b>LabelName</b> the {@link LabelName} of this Label
 *
 */
public final class Label_LabelName extends AbstractLabelNameTag
{
    public Label_LabelName(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    protected final LabelName getLabelName(final Scope scope)
    {
        // The current Label is taken from the scope inside the lambda, and null is handed to the
        // helper as its last argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().getLabelName(), null);
    }
}
