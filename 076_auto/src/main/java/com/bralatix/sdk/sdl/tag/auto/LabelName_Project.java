/*
 * Supplies the project of the scope's current.LabelName to the ProjectTag base class through
 * getProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 *@sdl-tag
 *  description: Iterates over the label name's project.
 *  returns-type: Project
 *  returns-variable: current.Project
 *  suppress-end-tag: true
 *@end
 */
public final class LabelName_Project
extends ProjectTag
{
    protected final Project getProject(Scope scope)
    {
        try {
            return ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject();
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        // Reached only after one of the catches has logged a failure, so getProject hands back
        // null instead of throwing.
        return null;
    }
}
