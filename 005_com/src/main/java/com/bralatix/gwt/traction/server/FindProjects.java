/*
 * Turns a ProjectQueryParameters request into a unified search over the projects source and
 * converts the hits into client Project objects. The static get builds the query once through
 * getUnifiedSearchQuery. That method pairs the request with a property view that gives the
 * projects source its include, field, match-type and permission settings. allMatches then runs
 * find on the projects source, wraps the raw results in a converting iterator and bounds them by
 * the request's maxResults. Nothing is cached, so each allMatches call runs a new search.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.ProjectQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Iterator;

public final class FindProjects implements GwtUnifiedSearch<Project> {
    private final UnifiedSearchQuery query;

    /**
     * Construct a project search from a QueryParameters object.
     */
    public static final UnifiedSearchQuery getUnifiedSearchQuery(Context context, ProjectQueryParameters params) {
        // The source set holds only the projects source, the same one allProjectMatches searches
        // later.
        return new QueryParametersToUnifiedSearchQueryAdapter(context, params,
                Collections.singleton(ServerConfiguration.getInstance().getSearchFactory().getProjectsSearchSource()),
                getProjectQueryParametersGetProperty2(params));
    }

    private static final GetProperty2 getProjectQueryParametersGetProperty2(final ProjectQueryParameters params) {
        // The anonymous class keeps a reference to params and reads its fields on every
        // getProperty call, so values follow the params object rather than a snapshot taken here.
        return new GetProperty2() {
            @Override
            public final String[] getPropertyNames() {
                return 
                        new String[] {
                                "projects_include",
                                "projects_fields",
                                "projects_matchtype",
                                "projects_permission_char"
                        };
            }
            @Override
            public final String getProperty(String name) {
                if ("projects_include".equals(name)) {
                    if (params.includeInactive) {
                        return "all";
                    } else {
                        return "active";
                    }
                } else if ("projects_fields".equals(name)) {
                    return "name,displayname";
                } else if ("projects_matchtype".equals(name)) {
                    return "containsinorder";
                } else if ("projects_permission_char".equals(name)) {
                    // When the factory returns null for params.permission, ACCESS is used instead,
                    // so this property always yields the getChar value of some permission as a
                    // string.
                    Permission perm = Permission.factory.getPermission(params.permission);
                    if (perm == null) {
                        perm = Permission.ACCESS;
                    }
                    return String.valueOf(perm.getChar());
                } else {
                    // Any name other than the four listed in getPropertyNames returns null.
                    return null;
                }
            }
        };
    }

    public static final FindProjects get(Context context, ProjectQueryParameters params) {
        return new FindProjects(getUnifiedSearchQuery(context, params));
    }

    private static final SearchFactory search() {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    private FindProjects(UnifiedSearchQuery query) {
        this.query = query;
    }

    @Override
    public final Iterator<Project> allMatches() {
        return projectMatches();
    }

    private final Iterator<Project> projectMatches() {
        // The request's maxResults is passed as the bound to CollectionsUtil.boundedIterator over
        // the full converted result stream.
        return CollectionsUtil.boundedIterator(allProjectMatches(), query.getMaxResults());
    }

    private final ScoredResultIterator<Project> allProjectMatches() {
        // Each call runs a new find on the projects source and maps every result to a Project with
        // the shared converter. The bonus argument is 0, where FindUsers passes
        // EXISTING_USER_MATCH_BONUS for existing accounts.
        return new UnifiedSearchResultConvertingIterator<Project>(
                search().getProjectsSearchSource()
                        .find(query),
                UnifiedSearch2GwtUtil.PROJECT_SEARCH_RESULT_2_PROJECT,
                0);
    }
}
