package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Gets an iterator that returns the projects to which hr questions may be written, as defined
 * in the {@value #JOURNAL_PROP_NAME_HRQUESTION_PROJ_IDS} property stored on the journal.
 */
public final class HRQuestionProjects extends AbstractProjectsTag {

    public HRQuestionProjects(Configuration config) { super(config); }

    private static final String JOURNAL_PROP_NAME_HRQUESTION_PROJ_IDS = "hrquestion_projects";

    /**
     * Gets an iterator that returns the valid, active hr question projects.
     */
    public final ProjectIterator getProjectIterator (final Scope scope) {
        final Collection<Project> projs = new ArrayList<Project>();
        final Collection<Integer> projIds = new ArrayList<Integer>();
        final Context ctx = scope.getContext();

        final String projIdsSpec =
            SimpleProperties.loadString(ctx.getJournal().getJournalProperties(), JOURNAL_PROP_NAME_HRQUESTION_PROJ_IDS, "");
        // The property holds comma-separated ids such as "12,40"; an empty or absent property
        // leaves projIds empty, and the iterator then returns no projects.
        NativeTypeConversion.stringToList(projIdsSpec, projIds, false, NativeTypeConversion.STRING2INTEGER, ",");

        for (final int projectId : projIds) {
            final Project project = ctx.getSdkFactory().createProject(projectId);
            // Ids naming missing or inactive projects are dropped silently rather than failing the
            // whole list.
            if (project.isValid() && project.isActive()) {
                projs.add(project);
            }
        }

        return new CollectionProjectIterator(projs);
    }

}
