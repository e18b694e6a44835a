/*
 * Limits the post target chosen by the normal entry tag to trip report projects. The parent's
 * choice is kept only if it is in the set built from the journal's projects, filtered by
 * SelectProjectTripReport; otherwise null is returned.
 */
package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.NewNormalEntryTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tag library backend to display the trip report FORM.  Leverages the
 * normal entry version, but only allows posting to trip report projects.
 */
public class NewTripReport extends NewNormalEntryTag
{
    private static final Set<Project> getTripReportProjects(Context context){
        ProjectIterator tripReportProjects = 
                SelectProjectTripReport.getTripReportProjects(context.getJournal().getProjects(context)); 
        
        // Copying the iterator into a set gives a direct contains check. The set is rebuilt from
        // the journal properties on each getPostProject call.
        Set<Project> ret = new LinkedHashSet<>();
        CollectionsUtil.addFromIterator(tripReportProjects, ret);
        
        return ret;
    }
    
    @Override
    final protected Project getPostProject(Scope scope, EditFormData formData)
    {
        Project project = super.getPostProject(scope, formData);
        if( project == null ) {
            return null;
        }
        else if( getTripReportProjects(scope.getContext()).contains(project) ) {
            return project;
        }
        else {
            return null;
        }
    }
}
