/*
 * Tests whether the current label's traction id, reached through its label name, is published in
 * the scope's context; any failure yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Published on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Published extends BooleanTag
{
    public Label_LabelName_TractionId_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try	{
            return ((scope.getCurrentLabel()).getLabelName()).getTractionId().isPublished(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a failed lookup reads as false.
        return false;
    }
}
