/*
 * Supplies a projects tag that ignores the given project set and instead walks the valid, active
 * configured HMEC goal projects in their configured order.
 */
package com.garrenia.project.sdl.tag;

import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectsTag;

public final class HMECGoalProjects extends ProjectsTag
{
    @Override
    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet projectSet)
    {
        return new CollectionProjectIterator(HMECProjectUtil.getProjects(scope.getContext()));
    }
}
