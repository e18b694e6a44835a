/*
 * Runs a project search for the GWT client. get builds a unified search query from the request
 * parameters, using the server's configured projects search source and a property object derived
 * from the request options, and keeps both the query and the parameters. allMatches then asks that
 * source to find the query and converts each result into a client project using the query's
 * context. It stops once the query's maximum result count is reached. The property object reads
 * params each time a property is asked for, rather than copying the options when it is built.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.bralatix.sdk.util.StringUtil;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Instances come only from get, because the constructor is private, so the query always matches
 * the stored parameters.
 */
public final class FindProjects implements GwtUnifiedSearch<Project, com.bralatix.gwt.traction.client.Project, ProjectQueryParameters, ProjectQueryOptions> {
    private final UnifiedSearchQuery query;
    private final ProjectQueryParameters params;

    /**
     * The source set holds exactly one element, the projects search source; copying Set.of into a
     * LinkedHashSet gives the adapter a mutable set with a stable order.
     */
    public static final UnifiedSearchQuery getUnifiedSearchQuery(final Context context, final ProjectQueryParameters params) {
        return new AtomQueryParametersToUnifiedSearchQueryAdapter<>(context, params, new LinkedHashSet<>(Set.of(ServerConfiguration.getInstance().getSearchFactory().getProjectsSearchSource())),
                getProjectQueryParametersGetProperty(params));
    }

    /**
     * Builds the fixed set of project search properties from the query options; names outside the
     * four listed give null.
     */
    private static final GetProperty getProjectQueryParametersGetProperty(final ProjectQueryParameters params) {
        // Nothing is cached here: every getProperty call reads params.options again, so each
        // result reflects the options at the time of the call.
        return new GetProperty() {
            @Override
            public final String toString() {
                // The output follows the order of getPropertyNames, giving a string such as
                // {projects_include=active,projects_fields=...,projects_matchtype=containsinorder,projects_permission_char=...}.
                final StringBuilder ret = new StringBuilder();
                ret.append('{');
                for (final String name : getPropertyNames()) {
                    // A length above 1 means at least one pair follows the opening brace, so a
                    // comma separator is needed.
                    if (ret.length() > 1) {
                        ret.append(',');
                    }
                    ret.append(name);
                    ret.append('=');
                    ret.append(getProperty(name));
                }
                ret.append('}');
                return ret.toString();
            }

            @Override
            public final Set<String> getPropertyNames() {
                // ImmutableSet.of keeps insertion order, and that order fixes the order of the
                // pairs in toString.
                return ImmutableSet.of("projects_include", "projects_fields", "projects_matchtype",
                        "projects_permission_char");
            }

            @Override
            public final String getProperty(final String name) {
                switch (name) {
                    case "projects_include":
                        return getIncludeProjectsSpec();
                    case "projects_fields":
                        // StringUtil.join receives the EnumSet from getProjectQueryMatchFields,
                        // which iterates in enum declaration order, so the field list is the same
                        // on every call.
                        return StringUtil.join(getProjectQueryMatchFields(), ',');
                    case "projects_matchtype":
                        // The match type is always "containsinorder" and is not taken from the
                        // request.
                        return "containsinorder";
                    case "projects_permission_char":
                        // The value is a one-character string taken from the permission that
                        // getProjectPermission resolves.
                        return String.valueOf(getProjectPermission().getChar());
                    // A null name is covered by this case, so it yields null instead of throwing
                    // from the switch.
                    case null, default:
                        return null;
                }
            }

            private final String getIncludeProjectsSpec() {
                // includeInactive widens the search from "active" to "all" projects.
                if (params.options.includeInactive) {
                    return "all";
                } else {
                    return "active";
                }
            }

            private Permission getProjectPermission() {
                // A requirePermission that Permission.getPermission cannot resolve gives null,
                // which the check below replaces.
                Permission perm = Permission.getPermission(params.options.requirePermission);
                // An unknown or missing required permission falls back to ACCESS, so the property
                // always holds one permission character.
                if (perm == null) {
                    perm = Permission.ACCESS;
                }
                return perm;
            }
        };
    }

    private static final Set<ProjectQueryMatchField> getProjectQueryMatchFields() {
        // Only the two name fields are searched, whatever the request contains; a new EnumSet is
        // built on every call.
        return EnumSet.of(ProjectQueryMatchField.NAME, ProjectQueryMatchField.DISPLAY_NAME);
    }

    public static final FindProjects get(final Context context, final ProjectQueryParameters params) {
        return new FindProjects(getUnifiedSearchQuery(context, params), params);
    }

    private static final SearchFactory search() {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    private FindProjects(final UnifiedSearchQuery query, final ProjectQueryParameters params) {
        this.query = query;
        this.params = params;
    }

    @Override
    public final String toString() {
        return "FindProjects using " + this.query;
    }

    @Override
    public final Iterator<com.bralatix.gwt.traction.client.Project> allMatches() {
        // The result is the capped iterator, so callers never receive more than getMaxResults
        // entries.
        return projectMatches();
    }

    @Override
    public final UnifiedSearchQuery getQuery() {
        return this.query;
    }

    @Override
    public final Function<? super UnifiedSearchResult<? extends Project>, com.bralatix.gwt.traction.client.Project> getResultToGwtObject(final Context context) {
        // The conversion is the same one allProjectMatches uses, except that here the caller's
        // context is used instead of the query's own context.
        return UnifiedSearch2GwtUtil.projectSearchResultToProject(context);
    }

    @Override
    public final ProjectQueryParameters getOriginalParameters() {
        return this.params;
    }

    private final Iterator<com.bralatix.gwt.traction.client.Project> projectMatches() {
        // Results are capped at the query's maximum, since the converting iterator itself is not
        // bounded.
        return Iterators.limit(allProjectMatches(), this.query.getMaxResults());
    }

    private final ScoredResultIterator<com.bralatix.gwt.traction.client.Project> allProjectMatches() {
        // The search source is looked up again from the server configuration at call time, and
        // each hit is converted to a client project with the query's context.
        return new UnifiedSearchResultConvertingIterator<>(search().getProjectsSearchSource()
                                                                  .find(this.query), UnifiedSearch2GwtUtil.projectSearchResultToProject(this.query.getContext()),
                0);
    }
}
