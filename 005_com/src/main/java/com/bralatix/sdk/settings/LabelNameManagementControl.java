/*
 * Admin control that replaces the configured permission check with a fixed rule: the container
 * must have a project, and the user needs both the right to see labels and admin rights on that
 * project.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;

public final class LabelNameManagementControl extends AdminControl
{
    public final boolean hasRequiredPermission(SettingContainer container)
    {
        Project targetProject = container.getProject();
        // With no project the answer is false, instead of checking permissions against a null
        // project.
        if (targetProject == null) {
            return false;
        }
        TractionSecurityManager security = container.context.getSecurityManager();
        return security.checkSeeLabelsQ(targetProject) && security.checkAdminQ(targetProject);
    }    
}
