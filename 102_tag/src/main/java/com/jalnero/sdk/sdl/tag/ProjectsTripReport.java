package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectsTag;

/**
 * Projects tag that lists only the trip report projects.
 */
public class ProjectsTripReport extends ProjectsTag
{
    /**
     * Filtering goes through the shared journal property rule, so this list matches what the
     * select tag and posting check allow.
     */
    public ProjectIterator getProjectIterator(Scope scope, ProjectSet set)
    {
        return SelectProjectTripReport.getTripReportProjects(set);
    }
}
