/*
 * Fetches project suggestions from the server. Each query is wrapped in ProjectQueryParameters
 * carrying the current view state, the skin, the result limit and the required permission. Results
 * are rendered by project.getCompletionHtml, which is given the query, and are submitted by
 * project name.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryContext;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;

/** Oracle for Projects.
 */
public class ProjectOracle extends TractionSuggestOracle<Project> {

    /**
     * Defaults to ACCESS. setPermission changes the level sent with later queries, because the
     * parameters are rebuilt for every call.
     */
    private Permission permission = Permission.ACCESS;

    @Override
    public void getSuggestions(String query, int count) {
        sdk().findProjects(getProjectQueryParameters(query, count), new ResultCallback(query));
    }

    @Override
    public String getResultName(String query, Project project) {
        return project.getCompletionHtml(query);
    }

    @Override
    public String getResultValue(Project project) {
        return project.getName();
    }

    public Permission getPermission() { return permission; }
    public void setPermission(Permission permission) { this.permission = permission; }

    /**
     * Each call creates new parameters from the current options and permission, so nothing is
     * cached between queries.
     */
    private final ProjectQueryParameters getProjectQueryParameters(String text, int maxResults) {
        ProjectQueryParameters params = new ProjectQueryParameters(
            text,
            QueryContext.createSimplestInstance(options.getCurrentViewState(), options.getCurrentSkinName()),
            QueryOtherProperties.createEmptyInstance(),
            new ProjectQueryOptions(
                maxResults,
                null,
                null,
                false,
                getPermission()
            )
        );
        return params;
    }

}
