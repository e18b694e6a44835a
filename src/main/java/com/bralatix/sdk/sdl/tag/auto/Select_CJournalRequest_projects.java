package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

/**
 * Render the html required for a select dropdown of projects for a CJournalRequest.
 */
public final class Select_CJournalRequest_projects extends SelectProject {

    public Select_CJournalRequest_projects(Configuration config) {
        super(config);
    }
    
    @Override
    protected ProjectIterator getProjectIterator(Scope scope) {
        // The helper is given null as its fallback, so when the current journal request or its
        // iterator is unavailable, the superclass receives null.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProjectsIterator(), null);
    }
 
} // end class Select_CJournalRequest_projects
