/*
 * Supplies the project of the current LabelName in scope to AbstractProjectTag by overriding its
 * protected getProject. The lookup runs in an ExceptionThrower callback that is handed to the
 * inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Method name: LabelName.getProject()
 * Signature: com.bralatix.sdk.Project getProject()
 *
 *         This class has been automatically generated from a standard
 *         template.
 */
public final class LabelName_Project extends AbstractProjectTag
{
    // LabelName
    public LabelName_Project(final Configuration config)
    {
        super(config);
    }

    @Override
    protected final Project getProject(final Scope scope)
    {
        // getProject declares no checked exceptions, so anything call() throws must be handled
        // inside this helper.
        return getObjectWithDefaultErrorHandling(scope, new ExceptionThrower<Project>()
        {
            @Override
            public Project call() throws Exception
            {
                return scope.getCurrent(LabelName.class).getProject();
            }
        }, (Project) null);
    }
}
