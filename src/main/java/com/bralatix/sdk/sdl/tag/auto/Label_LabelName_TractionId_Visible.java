/*
 * Tests whether the current label's traction id, reached through its label name, is visible in the
 * scope's context, giving false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Visible on TractionId on LabelName on Label(label)
public final class Label_LabelName_TractionId_Visible extends BooleanTag
{
    public Label_LabelName_TractionId_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try	{
            return ((scope.getCurrentLabel()).getLabelName()).getTractionId().isVisible(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Other runtime failures are logged as unexpected and, like missing objects, fall
            // through to false.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
