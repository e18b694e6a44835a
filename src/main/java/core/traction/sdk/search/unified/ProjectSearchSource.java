/*
 * Answers unified-search queries for projects. getOrCreateSdkQuery builds one ProjectQuery per
 * find context and stores it as an attribute. The query either wraps the ProjectQuery carried by a
 * Project2UnifiedSearchQuery, with the configuration layered in as property defaults, or is built
 * from the query text and source properties. getMatches runs it through the project data service
 * and keeps projects that pass the security filter and any custom filter. Locations come from the
 * "location" property, otherwise from admin-only queries or ADMINISTER permission.
 * getAllowedLocation downgrades SETUP to NORMAL for projects the user cannot administer, and
 * ProjectSearchResult chooses its URL from the location and the current page.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.AbstractVisibleProjects;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.ForwardingProjectQuery;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.SimpleProjectQuery;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.DataWithAtom;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataQuery;
import core.traction.journal.atom.data.ProjectDataUtil;
import core.traction.journal.atom.data.ProjectDataWithAtom;
import core.traction.journal.atom.data.SimpleProjectDataQuery;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import tsi.sdk.TractionSecurityManager_;

/**
 * UnifiedSearch source for projects
 */
public class ProjectSearchSource extends NamedDataBackedAtomSearchSource<Project, ProjectData, ProjectQuery, ProjectQueryMatchField> {

    /**
     * Returns true if there is no handler (not an HM page), a single project
     * filter is specified, and the view type should be scoped by project.
     */
    public static final boolean isProjectCenteredNormalPage(CTractionUrl url) {
        // without a handler, but with some [not compound] project filter
        if (url.getHandler() == null) {
            // A null proj means no project filter, "*" means all projects and a comma marks a
            // compound filter, for example "a,b"; only a single named project reaches the
            // view-type check.
            String urlProj = url.getProj();
            if ((urlProj != null) &&
                (!urlProj.equals("*")) &&
                (!urlProj.contains(","))) {
                return ViewType.isProjectCenteredViewForSingleProjectUrl(url.getType());
            }
        }
        return false;
    }

    /**
     * Returns true if it is an "admin" handler page, or if the URL is not for
     * all projects and the view type is a project-centered admin view.
     */
    public static final boolean isProjectCenteredSetupPage(CTractionUrl url) {
        // Any "admin" handler page counts, whatever its project filter.
        if ("admin".equals(url.getHandler())) {
            return true;
        }
        // A setup view across all projects is not centered on any one project.
        if (url.isProjStar()) {
            return false;
        }
        return ViewType.isProjectCenteredAdminViewForSingleProjectUrl(url.getType());
    }

    /**
     * Convert from the inner Project_ to the Project the ScoredResult holds.
     */
    private static final <D extends ProjectData> ScoredResult<Project> toProjectResult(ScoredResult<DataWithAtom<D, Project_>> scoredResult) {
        // Keeps the scored hit and replaces the data-plus-atom wrapper with the bare project atom.
        return new ScoredResult<Project>(scoredResult.getResult().getAtom(), scoredResult.getScoredHit());
    }

    private final class ProjectSearchResult extends AbstractUnifiedSearchResult<Project> implements UnifiedSearchResult<Project> {
        private final AtomSearchSource.Location location;

        private ProjectSearchResult(Project project, AtomSearchSource.Location location, ScoredHit scoredHit) {
            super(new WrappedHasBasicProperties<Project>(project), scoredHit);
            this.location = location;
        }

        @Override public final UnifiedSearchSource<Project> getSource() {
            return ProjectSearchSource.this;
        }

        @Override public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            switch (location) {
                case SETUP:
                    // If the current page is a project-centered setup page, the hit stays on that
                    // page but switches project; otherwise it goes to the project's setup page.
                    return isProjectCenteredSetupPage(urlgen.getUrl(context)) ? parallelUrl(context, urlgen) : urlgen.projectSetup(getObject());
                case NORMAL:
                default:
                    // NORMAL and any other location stay on a project-centered normal page with
                    // the project switched; otherwise they open the "np" view of the project.
                    return isProjectCenteredNormalPage(urlgen.getUrl(context)) ? parallelUrl(context, urlgen) : urlgen.view("np", getObject());
            }
        }

        /**
         * Sets the hit's key as the project on a copy of the current URL, then renders that URL,
         * so the same page is shown for the hit's project.
         */
        private final String parallelUrl(Context context, TractionUrlGenerator urlgen) {
            TractionUrl url = urlgen.getUrl(context).copy();
            url.setProj(getObject().getKey());
            return url.getUrlGenerator().here();
        }

        @Override public final void modifyScope(Scope scope) {
            // Makes this project the current project in the scope.
            scope.setCurrentProject(getObject());
        }
    }

    public ProjectSearchSource(Configuration config) {
        super(config);
    }

    @Override public final Class<Project> getResultType() {
        return Project.class;
    }

    @Override protected Function<? super Project, ScoredHit> createScoredHitProvider(
        UnifiedSearchFindContext<Project> findContext
    ) {
        // Uses the same stored query as find, so hits scored here follow the same text, fields and
        // options.
        ProjectQuery sdkQuery = getOrCreateSdkQuery(findContext);
        return ProjectDataUtil.createProjectHitProvider(
            new SimpleProjectDataQuery(sdkQuery),
            findContext.getSourceQueryProperties()
        );
    }

    @Override protected Stream<ScoredResult<Project>> getMatches(UnifiedSearchFindContext<Project> findContext,
            ProjectQuery sdkQuery) {
        // Builds the filter once, then applies it to every streamed match.
        Predicate<Project> filter = getFilter(findContext, sdkQuery);

        return Engine.admin.getProjectManager().getProjectDataService()
            .findProjects(
                new SimpleProjectDataQuery(sdkQuery),
                Stats.searchProjects.getTimer()
            )
            .map(ProjectSearchSource::toProjectResult)
            .filter(result -> filter.test(result.getResult()));
    }

    /**
     * Predicate.and tests the security filter first and calls the custom filter only for projects
     * that pass it.
     */
    protected Predicate<Project> getFilter(UnifiedSearchFindContext<Project> findContext, ProjectQuery sdkQuery) {
        Predicate<? super Project> customFilter = sdkQuery.getCustomFilter();
        Predicate<Project> securityFilter = getSecurityFilter(findContext);
        if (customFilter != null) {
            return securityFilter.and(customFilter);
        }
        return securityFilter;
    }

    /**
     * Check the "include" source query property. If it is "admin" then we should
     * force the permission to admin. This lets us control the page to go to.
     */
    @Override protected Permission getPermission(GetProperty sourceQueryProps) {
        // "include"="admin" forces ADMINISTER, which also makes getDefaultLocation choose SETUP;
        // any other value defers to the superclass.
        if ("admin".equals(SimpleProperties.loadString(sourceQueryProps, "include"))) {
            return Permission.ADMINISTER;
        }
        return super.getPermission(sourceQueryProps);
    }

    private final Predicate<Project> getSecurityFilter(UnifiedSearchFindContext<Project> findContext) {
        // Uses the permission resolved for the find context, which can be ADMINISTER through the
        // "include" property.
        return TractionSecurityManager_.getProjectSecurityFilter(findContext.getQuery().getContext(), getPermission(findContext));
    }

    @Override protected ProjectQuery getOrCreateSdkQuery(UnifiedSearchFindContext<Project> findContext) {
        // Stores the query on the find context under "ProjectQuery", with createProjectQuery as
        // the loader, so find, createScoredHitProvider and getRequestedLocation can share one
        // query.
        return findContext.getOrLoadAttribute(
            "ProjectQuery",
            ProjectQuery.class,
            () -> createProjectQuery(findContext)
        );
    }

    private final ProjectQuery createProjectQuery(UnifiedSearchFindContext<Project> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();
        // A query that adapts an existing ProjectQuery keeps that query's own settings instead of
        // reparsing the text and properties.
        if (query instanceof AbstractVisibleProjects.Project2UnifiedSearchQuery) {
            AbstractVisibleProjects.Project2UnifiedSearchQuery adapter = (AbstractVisibleProjects.Project2UnifiedSearchQuery) query;
            return createWrappedProjectQuery(adapter.getWrappedQuery());
        }

        return createProjectQuery(query, findContext.getSourceQueryProperties());
    }

    protected final ProjectQuery createProjectQuery(UnifiedSearchQuery query, GetProperty queryProps) {
        Context context = query.getContext();
        // The null custom filter means queries built here are filtered only by the security filter
        // in getFilter.
        return SimpleProjectQuery.createInstance(
            context,                                 // Context
            query.getText(),                         // String queryText
            getMatchType(queryProps),                // MatchType matchType
            getMatchFields(queryProps),              // Set<ProjectQueryMatchField> matchFields
            -1,                                      // int resultLimit
            queryProps,                              // GetProperty props
            skipSorting(queryProps),                 // boolean skipSorting
            getActiveStatusFilter(queryProps),       // ActiveStatusFilter statusFilter
            getCanAdministerOnly(queryProps),        // boolean canAdministerOnly
            null                                     // Predicate<? super Project> customFilter
        );
    }

    protected final ProjectQuery createWrappedProjectQuery(ProjectQuery query) {
        return new LocalProjectQuery(query);
    }

    private final Set<ProjectQueryMatchField> getMatchFields(GetProperty queryProps) {
        // use getMatchFields to load the values as a comma separated list
        return getMatchFields(ProjectQueryMatchField.class,
            queryProps,
            EnumSet.of(ProjectQueryMatchField.NAME,
                ProjectQueryMatchField.DISPLAY_NAME,
                ProjectQueryMatchField.DESCRIPTION
            )
        );
    }

    /**
     * Scores a project that is not produced by find, using a query freshly built from the text and
     * source properties.
     */
    @Override protected ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, Project project) {
        Project_ p = (Project_)project;
        ProjectData data = null;
        try {
            data = p.getProjectData();
        } catch (Exception e) {
            Debug.logError(e, "Failed to load data for "+project);
            // If the project data cannot be loaded, the error is logged and a zero-score hit with
            // empty strings is returned instead of throwing.
            return new ScoredHit(0, "", "");
        }

        return ProjectDataUtil.getResultProvider(getDataQuery(query))
            .apply(new ProjectDataWithAtom<>(data, p))
            .getScoredHit();
    }

    /**
     * Builds a new query on each call; nothing is stored on a find context here.
     */
    private final ProjectDataQuery getDataQuery(UnifiedSearchQuery query) {
        return new SimpleProjectDataQuery(
            createProjectQuery(query, getSourceQueryProperties(query))
        );
    }

    ////////////////////////////////
    // setup-mode vs. non setup-mode

    @Override protected final AtomSearchSource.Location getAllowedLocation(Context context, Project project,
            AtomSearchSource.Location location) {
        // A user who cannot administer the project gets NORMAL instead of SETUP, so the result
        // links to the project view rather than its setup page.
        if (location == AtomSearchSource.Location.SETUP) {
            if (context.getSecurityManager().checkAdminQ(project)) {
                return AtomSearchSource.Location.SETUP;
            }
        }
        return AtomSearchSource.Location.NORMAL;
    }

    @Override protected final UnifiedSearchResult<Project> createNormalResult(Project project,
            AtomSearchSource.Location location, ScoredHit scoredHit) {
        return new ProjectSearchResult(project, location, scoredHit);
    }

    @Override protected AtomSearchSource.Location getRequestedLocation(UnifiedSearchFindContext<Project> findContext) {
        // An explicit "location" property takes precedence over any default.
        AtomSearchSource.Location requested = getRequestedLocation(findContext.getSourceQueryProperties());
        if (requested != null) {
            return requested;
        }

        // Passes the permission as a supplier, so it is resolved only when the query is not
        // admin-only.
        return getDefaultLocation(getOrCreateSdkQuery(findContext), () -> getPermission(findContext.getSourceQueryProperties()));
    }

    protected AtomSearchSource.Location getRequestedLocation(GetProperty sourceQueryProps) {
        String locationSpec = SimpleProperties.loadString(sourceQueryProps, "location");
        // A value that does not name a Location gives null here and falls through to the "profile"
        // check.
        AtomSearchSource.Location requested = ObjectsUtil.enumFromString(AtomSearchSource.Location.class, locationSpec, null);
        if (requested != null) {
            return requested;
        }

        // The "profile" location is treated as NORMAL
        if ("profile".equals(locationSpec)) {
            return AtomSearchSource.Location.NORMAL;
        }

        return null;
    }

    /**
     * Admin-only queries win first; for example, a query with canAdministerOnly returns SETUP
     * without asking for the permission.
     */
    protected AtomSearchSource.Location getDefaultLocation(ProjectQuery sdkQuery, Supplier<Permission> getPermission) {
        // An admin only query should always go to SETUP
        if ((sdkQuery != null) && sdkQuery.canAdministerOnly()) {
            return AtomSearchSource.Location.SETUP;
        }

        if (Permission.ADMINISTER.equals(getPermission.get())) {
            return AtomSearchSource.Location.SETUP;
        }

        return AtomSearchSource.Location.NORMAL;
    }

    /**
     * A synthetic result is scored without running the query, so no SDK
     * query is used when choosing the default location.
     */
    @Override protected AtomSearchSource.Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query) {
        GetProperty sourceQueryProps = getSourceQueryProperties(query);
        AtomSearchSource.Location requested = getRequestedLocation(sourceQueryProps);
        if (requested != null) {
            return requested;
        }

        // There is no query object here, so only the permission can choose SETUP.
        return getDefaultLocation(null, () -> getPermission(sourceQueryProps));
    }

    /**
     * Wrap a ProjectQuery so we can override getProperties() and augment the properties
     * with some configuration.
     */
    private final class LocalProjectQuery extends ForwardingProjectQuery{
        /**
         * Wraps a ProjectQuery taken from a Project2UnifiedSearchQuery adapter.
         */
        private final ProjectQuery query;

        private LocalProjectQuery(ProjectQuery query) {
            this.query = query;
        }

        @Override public final GetProperty getProperties() {
            // Layers this source's configuration in as defaults under the wrapped query's
            // properties.
            return super.getProperties().withDefaults(getConfiguration());
        }

        /**
         * Every method not overridden here is forwarded to the wrapped query.
         */
        @Override protected @Nonnull ProjectQuery delegate() {
            return query;
        }
    }
}
