/*
 * Builds a project select element for posting a comment on a target entry. The target entry comes
 * from the "target" attribute or, failing that, the first entry in the request URL. The list then
 * shrinks to projects that may comment on that entry's project, or to all postable projects when
 * there is no target. Preselection falls back to the target project's default comment project. A
 * blank option is forced when nothing is preselected and the choice is not a single project.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <select:project-comment>
 * <p>
 *
 * Create a &lt;select&gt; form element populated with the projects to which the current
 * user can post a comment on the target entry.
 *
 * @see SelectProjectPost
 */
public class SelectProjectComment extends SelectProject {
	public SelectProjectComment(Configuration config) {
		super(config);
	}


    /**
     * Holds a spec that the context's rapid selector parses into traction ids.
     */
    public static final String ATTR_COMMENT_TARGET = "target";
    public static final String ATTR_COMMENT_TARGET_PROJECT = "targetproject";
    
    /**
     * An explicit selection always wins. Only without one is the journal's default comment project
     * for the target consulted, and an invalid default is dropped, so the result may be null.
     */
    protected Project getSelectedProject(Scope scope) {
        Context context = scope.getContext();
    	Project moderationproject = getExplicitlySelectedProject(scope);
    	if(moderationproject == null) {
    		Project target = getTargetProject(scope);
    		if(target != null) {
	    		moderationproject = context.getJournal().getProjects(context).getDefaultProjectForComments(target);
	    		if(moderationproject != null && !moderationproject.isValid())
	    			moderationproject = null;
    		}
    	}
		return moderationproject;
	}

    /**
     * For example, with no preselection a list of 0 or 2 projects gets a blank option, but a list
     * of exactly 1 does not.
     */
    protected boolean forceBlankOption(Scope scope) {
    	return getSelectedProject(scope) == null &&
    		getProjectIterator(scope,scope.getContext().getJournal().getProjects(scope.getContext())).size() != 1;
    }
    
    protected boolean forceSelectBlankOption(Scope scope) {
        return forceBlankOption(scope);
    }

    /**
     * Returns the project of the first parsed id only. A target attribute that parses to no ids
     * falls through to the URL's entries, and null results when both are empty.
     */
    protected Project getTargetProject(Scope scope) {
        Context context = scope.getContext();
    	TractionId[] ids = null;
        String id = getAttributeValue(ATTR_COMMENT_TARGET, scope, null);
        if(id != null)
        	ids = context.getRapidSelector().parseTractionIds(id).toArray(new TractionId[0]);
        if(ids == null || ids.length == 0)
        	ids = context.getUrl().getEntries().toArray(new TractionId[0]);

    	Project target;
        if(ids == null || ids.length == 0)
        	target = null;
        else
        	target = ids[0].getProject();
    	return target;
    }
        
    public ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
    	
    	Project target = getTargetProject(scope);
        if(target != null) {
            return allprojects.getCanPostComment(target);
        } else {
            return allprojects.getCanPost();
        }   
    }
    
}
