package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <select:project-post>
 * <p>
 *
 * Create a &lt;select&gt; form element populated with all the projects to which the current
 * user can post a Record.
 * <p>
 *
 */
public final class SelectProjectPost extends SelectProject {
	public SelectProjectPost(Configuration config) {
		super(config);
	}

	
	/**
	 * The default project is taken from the "proj" request parameter, if it names exactly one
	 * valid project the current user can author in.
	 */
    protected final Project getSelectedProject(Scope scope) {
        // An explicit selection always wins over the request parameter.
        Project explicitsel = getExplicitlySelectedProject(scope);
        if(explicitsel != null)
        	return explicitsel;
        
        Context context = scope.getContext();
    	// A missing "proj" parameter becomes "*", which still preselects a project only when it
    	// resolves to exactly one valid project.
    	String urlProjSpec = context.getRequest().getRequestData().getValue("proj");
    	if(urlProjSpec == null)
    		urlProjSpec = "*";
    	Project [] urlprojects = context.getSdkFactory().createProjects(context, urlProjSpec);
    	if(urlprojects != null && urlprojects.length == 1 && urlprojects[0].isValid()) {
    		// Author permission is checked as well, so a project the user cannot post to is never
    		// preselected.
    		if(context.getSecurityManager().checkPermissionQ(urlprojects[0], Permission.AUTHOR))
    			return urlprojects[0];
    	}
    	return null;
	} 

    /**
     * The blank option is forced unless a project is preselected or exactly one postable project
     * exists.
     */
    protected final boolean forceBlankOption(Scope scope) {
    	return getSelectedProject(scope) == null &&
    		getProjectIterator(scope,scope.getContext().getJournal().getProjects(scope.getContext())).size() != 1;
	}
	
    protected final boolean forceSelectBlankOption(Scope scope) {
        return forceBlankOption(scope);
	}

    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getCanPost();
    }
    
}
