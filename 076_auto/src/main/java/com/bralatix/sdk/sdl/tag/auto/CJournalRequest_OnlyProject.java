/*
 * Supplies the current journal request's only project to the ProjectTag base, returning null when
 * the request is missing or the getter throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final
class CJournalRequest_OnlyProject extends ProjectTag
{
    protected final Project getProject(Scope scope)
    {
        // Null by default so both catch branches fall through to return it.
        Project result = null;
        try
        {
            result = scope.getCurrentJournalRequest().getOnlyProject();
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
        return result;
    }
}
