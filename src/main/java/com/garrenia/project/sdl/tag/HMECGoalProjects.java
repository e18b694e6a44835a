/*
 * Supplies the inherited projects-tag logic with the HMEC goal projects, so the base class renders
 * them like any other project list.
 */
package com.garrenia.project.sdl.tag;

import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class HMECGoalProjects extends AbstractProjectsTag
{
    public HMECGoalProjects(Configuration config) { super(config); }

    /**
     * The id setting is read again on each call, with no caching here.
     */
    @Override
    protected final ProjectIterator getProjectIterator(Scope scope)
    {
        // Always lists the configured active HMEC projects in
        // their configured order.
        return new CollectionProjectIterator(HMECProjectUtil.getProjects(scope.getContext()));
    }
}
