/*
 * Answers whether the current label's name can be used, asking with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// CanUse on LabelName on Label(label)
public final class Label_LabelName_canuse extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try	{
            return (scope.getCurrentLabel()).getLabelName().canUse(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Any exception, including a missing label or name, ends here, so the answer is false.
        return false;
    }
}
