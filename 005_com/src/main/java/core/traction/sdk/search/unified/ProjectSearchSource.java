/*
 * Finds projects for unified search. It builds a ProjectQuery from the search text and source
 * properties, or wraps the one an AbstractProjectSet query carries. It runs that query through the
 * engine's project data service and keeps only matches that pass the security filter and any
 * custom filter. Each match becomes a result linking to the setup page or the normal view,
 * depending on the location allowed for it; on a project-centered page the link instead reuses the
 * current URL with the matched project's key. The permission, ADMINISTER for include=admin, drives
 * both the security filter and the default location.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.AbstractProjectSet;
import com.bralatix.sdk.CTractionUrl;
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
 * Provides find results for projects.
 */
public class ProjectSearchSource extends NamedDataBackedAtomSearchSource<
        Project,
        ProjectData,
        ProjectQuery,
        ProjectQueryMatchField> {

    /**
     * True when the current page is a setup page for a single project, so a setup link can switch
     * projects in place. The admin handler always counts, a project-star URL never does, and other
     * pages are decided by their type.
     */
    public final static boolean isProjectCenteredSetupPage(CTractionUrl url) {
        // don't lookup the view just for admin (ie. a single project)
        if ("admin".equals(url.getHandler())) return true;

        // project-centered...
        // 1) doesn't allow *, which doesn't make sense in this context and
        // 2) the type is administrative (e.g. project.projectsettings)
        if (url.isProjStar()) return false;
        return ViewType.isProjectCenteredAdminViewForSingleProjectUrl(url.getType());
    }

    /**
     * True only for a page with no fixed handler, a single project in its proj part, and a type
     * ViewType accepts as project-centered.
     */
    public final static boolean isProjectCenteredNormalPage(CTractionUrl url) {
        // can't be one of our fixed handlers, where the type stands alone
        if (url.getHandler()!=null) return false;

        // project-centered...
        // 1) doesn't allow *, which doesn't make sense in this context and
        //    no comma either so none of the multiple project replacements
        //    are used
        // 2) the type is one of the supported project-centered pages

        final String urlProj = url.getProj();
        // For example, a proj of "*", "a,b" or no proj at all rejects the page before the type is
        // checked.
        if (urlProj==null || urlProj.equals("*") || urlProj.contains(",")) return false;
        return ViewType.isProjectCenteredViewForSingleProjectUrl(url.getType());

    }

    /**
     * Unwraps the project atom from a data-service match and keeps its scored hit, so matches can
     * be filtered and returned as plain projects.
     */
    private static final <D extends ProjectData> ScoredResult<Project> toProjectResult(ScoredResult<DataWithAtom<D, Project_>> matched) {
        return new ScoredResult<>(matched.getResult().getAtom(), matched.getScoredHit());
    }

    /**
     * Used when an AbstractProjectSet hands over its own query: all of its behaviour is forwarded
     * unchanged except the properties.
     */
    private final class LocalProjectQuery extends ForwardingProjectQuery {

        private final ProjectQuery query;

        private LocalProjectQuery(ProjectQuery query) {
            this.query = query;
        }

        @Override
        public final GetProperty getProperties() {
            // query properties that were not specified come from this source's configuration
            return super.getProperties().withDefaults(ProjectSearchSource.this.getConfiguration());
        }

        @Override
        @Nonnull
        protected final ProjectQuery delegate() {
            return this.query;
        }

    }

    /**
     * The location is fixed when the result is created and only changes which URL getUrl builds.
     */
    private final class ProjectSearchResult extends AbstractUnifiedSearchResult<Project> implements UnifiedSearchResult<Project> {

        private final Location location;

        private ProjectSearchResult(Project object, Location location, ScoredHit scoredHit) {
            super(new AtomSearchSource.WrappedHasBasicProperties<Project>(object), scoredHit);
            this.location = location;
        }

        @Override
        public final UnifiedSearchSource<Project> getSource() {
            return ProjectSearchSource.this;
        }

        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {

            final String url;

            // SETUP links to the project's setup page and NORMAL to its "np" view. Either one
            // becomes a parallel link when the current page is project-centered of the matching
            // kind, and any other location is treated as NORMAL.
            switch (location) {
            case SETUP:
                url = ProjectSearchSource.isProjectCenteredSetupPage(urlgen.getUrl(context))?this.parallelUrl(context, urlgen):urlgen.projectSetup(this.getObject());
                break;

            case NORMAL:
            default:
                url = ProjectSearchSource.isProjectCenteredNormalPage(urlgen.getUrl(context))?this.parallelUrl(context, urlgen):urlgen.view("np", this.getObject());
            break;
            }

            return url;
        }

        /**
         * Builds a link to the page now being shown, but for the matched project; for example,
         * viewing a page of project A and matching project B links to the same page for B.
         */
        private final String parallelUrl(Context context, TractionUrlGenerator urlgen) {

            final TractionUrl url = urlgen.getUrl(context).copy();

            url.setProj(this.getObject().getKey());

            return url.getUrlGenerator().here();
        }

        @Override
        public final void modifyScope(Scope scope) {
            scope.setCurrentProject(this.getObject());
        }
    }

    @Override
    public final Class<Project> getResultType() {
        return Project.class;
    }

    /**
     * The provider is built from the query returned by getOrCreateSdkQuery, the same call find
     * uses to obtain the query it passes to getMatches.
     */
    @Override
    protected Function<? super Project, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<Project> findContext) {

        final ProjectQuery sdkQuery = getOrCreateSdkQuery(findContext);

        return ProjectDataUtil.createProjectHitProvider(new SimpleProjectDataQuery(sdkQuery), findContext.getSourceQueryProperties());
    }

    @Override
    protected Stream<ScoredResult<Project>> getMatches(UnifiedSearchFindContext<Project> findContext, ProjectQuery sdkQuery) {

        // The filter is built once, before streaming starts, and then tested against each
        // unwrapped project.
        final Predicate<Project> filter = this.getFilter(findContext, sdkQuery);
        // Matching runs first and filtering afterwards, so projects that fail the security or
        // custom filter are dropped before find creates results for them; the search time is
        // recorded on the searchProjects timer.
        return Engine.admin.getProjectManager().getProjectDataService().findProjects(new SimpleProjectDataQuery(sdkQuery), Stats.searchProjects.getTimer())
                // unwrap the project atoms from the matched data

                .map(ProjectSearchSource::toProjectResult)
                .filter(result -> filter.test(result.getResult()));
    }

    protected Predicate<Project> getFilter(UnifiedSearchFindContext<Project> findContext, ProjectQuery sdkQuery) {

        // handle the security and custom filters together
        final Predicate<? super Project> customFilter = sdkQuery.getCustomFilter();
        final Predicate<Project> securityFilter = getSecurityFilter(findContext);

        // The security filter always applies; Predicate.and tests it first and consults the custom
        // filter only for projects that pass it.
        return customFilter!=null
                ? securityFilter.and(customFilter)
                : securityFilter;
    }

    @Override
    // require admin permission for projects when handling include=admin queries
    protected Permission getPermission(GetProperty queryProps) {
        // For example, include=admin yields ADMINISTER, while any other value or a missing
        // property yields the inherited permission.
        return "admin".equals(SimpleProperties.loadString(queryProps, "include"))
                ?Permission.ADMINISTER
                :super.getPermission(queryProps);
    }

    private final Predicate<Project> getSecurityFilter(UnifiedSearchFindContext<Project> findContext) {
        // ADMINISTER for include=admin, otherwise the default permission
        return TractionSecurityManager_.getProjectSecurityFilter(findContext.getQuery().getContext(), getPermission(findContext));
    }

    @Override
    protected ProjectQuery getOrCreateSdkQuery(UnifiedSearchFindContext<Project> findContext) {

        // The query is stored as the find-context attribute "ProjectQuery", with
        // createProjectQuery as the loader. find, the hit provider and getRequestedLocation all
        // reach it through this call.
        return findContext.getOrLoadAttribute("ProjectQuery", ProjectQuery.class, () -> {
            return this.createProjectQuery(findContext);
        });
    }

    /**
     * Chooses between wrapping the query an AbstractProjectSet supplied and building a new one
     * from the search text and source properties.
     */
    private final ProjectQuery createProjectQuery(UnifiedSearchFindContext<Project> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();

        if (query instanceof AbstractProjectSet.Project2UnifiedSearchQuery) {
            // special case in which we're being called by an AbstractProjectSet,
            // so we just wrap the original ProjectQuery it was created with.
            return this.createWrappedProjectQuery(((AbstractProjectSet.Project2UnifiedSearchQuery)query).getWrappedQuery());
        }

        return this.createProjectQuery(query, findContext.getSourceQueryProperties());
    }

    /**
     * Creates a new project query from the search query text and the given properties.
     */
    protected final ProjectQuery createProjectQuery(UnifiedSearchQuery query, GetProperty queryProps) {

        // Match type, match fields, sorting, active status and the admin-only flag are all read
        // from queryProps; a page size of -1 and null match details are passed as given.
        final Context context = query.getContext();

        // according to potential query parameters (match type, fields, status, etc):
        return SimpleProjectQuery.createInstance(context, query.getText(), getMatchType(queryProps), getMatchFields(queryProps),
                                                 /*pageSize=*/-1, queryProps, skipSorting(queryProps), getActiveStatusFilter(queryProps),
                                                 getCanAdministerOnly(queryProps), /*matchDetails*/null);
    }

    /**
     * Wraps an existing query, taking missing properties from this source's configuration.
     */
    protected final ProjectQuery createWrappedProjectQuery(ProjectQuery query) {
        return new LocalProjectQuery(query);
    }

    private final Set<ProjectQueryMatchField> getMatchFields(GetProperty queryProps) {

        // default match fields: name, display name and description
        return getMatchFields(ProjectQueryMatchField.class, queryProps,
                EnumSet.of(ProjectQueryMatchField.NAME,
                               ProjectQueryMatchField.DISPLAY_NAME,
                               ProjectQueryMatchField.DESCRIPTION));
    }

    @Override
    protected ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, Project object) {

        // The cast requires the project to be a Project_; any other Project implementation makes
        // it throw ClassCastException.
        final Project_ p = (Project_)object;

        final ProjectData data;
        try {
            data = p.getProjectData();
        } catch (Exception e) {
            Debug.logError(e, "Failed to load data for " + object);

            return new ScoredHit(0, "", "");
        }

        // There is no find context here, so a fresh data query is built from the query text and
        // source properties, and the project's data is scored paired with its atom.
        return ProjectDataUtil.getResultProvider(this.getDataQuery(query)).apply(new ProjectDataWithAtom<ProjectData>(data, p)).getScoredHit();
    }

    private final ProjectDataQuery getDataQuery(UnifiedSearchQuery query) {
        return new SimpleProjectDataQuery(this.createProjectQuery(query, this.getSourceQueryProperties(query)));
    }

    @Override
    protected final Location getAllowedLocation(Context context, Project project, Location location) {
        // SETUP is granted only when it was requested and the security manager confirms admin
        // access to this project. For example, a SETUP request without that access falls back to a
        // NORMAL link.
        if (location==Location.SETUP && context.getSecurityManager().checkAdminQ(project)) {
            return Location.SETUP;
        }

        return Location.NORMAL;
    }

    @Override
    protected final UnifiedSearchResult<Project> createNormalResult(Project result, Location location, ScoredHit hit) {
        return new ProjectSearchResult(result, location, hit);
    }

    @Override
    protected Location getRequestedLocation(UnifiedSearchFindContext<Project> findContext) {

        // An explicit "location" property wins. Otherwise the default comes from the SDK query,
        // with the permission passed as a supplier so it is read only if the admin-only check does
        // not decide.
        final Location requested = getRequestedLocation(findContext.getSourceQueryProperties());
        if (requested!=null) {
            return requested;
        }

        return getDefaultLocation(this.getOrCreateSdkQuery(findContext), () -> {
            return this.getPermission(findContext.getSourceQueryProperties());
        });
    }

    protected Location getRequestedLocation(GetProperty sourceQueryProps) {
        String locationSpec = SimpleProperties.loadString(sourceQueryProps, "location");
        // A value naming a Location constant is used directly, and "profile" otherwise maps to
        // NORMAL. Any other value, or no property at all, returns null so the callers fall back to
        // getDefaultLocation.
        Location requested = ObjectsUtil.enumFromString(Location.class, locationSpec, /*dflt=*/null);
        if (requested!=null) return requested;
        if ("profile".equals(locationSpec)) {
            // TODO: maybe fix this on the query "location" param if we see other users.
            return Location.NORMAL;
        }
        return null;
    }

    /**
     * Can be used when there is no query (sdkQuery may be null).
     */
    protected Location getDefaultLocation(ProjectQuery sdkQuery, Supplier<Permission> getPermission) {
        // An admin-only query gives SETUP without reading the permission. Otherwise an ADMINISTER
        // permission, as with include=admin, also gives SETUP, and everything else is NORMAL.
        if (sdkQuery!=null && sdkQuery.canAdministerOnly()) {

            // simplest way to be sure... (implicit include rules)
            return Location.SETUP;
        }

        if (Permission.ADMINISTER.equals(getPermission.get())) {

            // not explicit setup query, but will return projects for which admin is needed
            return Location.SETUP;
        }

        // default is normal...
        return Location.NORMAL;
    }

    @Override
    protected Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query) {

        final GetProperty sourceQueryProps = getSourceQueryProperties(query);

        final Location requested = this.getRequestedLocation(sourceQueryProps);
        if (requested!=null) {
            return requested;
        }

        // Synthetic results have no SDK query, so only the permission from the source properties
        // can make the default SETUP.
        return this.getDefaultLocation(null, () -> {
            return this.getPermission(sourceQueryProps);
        });
    }

}
