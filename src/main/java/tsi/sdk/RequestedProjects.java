package tsi.sdk;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.UserContext;
import core.traction.sdk.VisibleProjectsImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** project{@code [s]} requested for a request */
public final class RequestedProjects {

    /** Shared constant supplier that is always {@code true} */
    private static final BooleanSupplier ALL_ACTIVE_ACCESSIBLE_ALWAYS_TRUE = () -> true;
    /** Shared constant supplier that is always {@code false} */
    private static final BooleanSupplier ALL_ACTIVE_ACCESSIBLE_ALWAYS_FALSE = () -> false;

    /**
     * Lazily computed on the first call, then the references are released.
     * <p>{@code TRUE} <em>only</em>
     * if <code>{@link #projects} .containsAll({@link ProjectSet#getAccess()})</code>
     */
    private static final class DefaultAllActiveAccessibleProjectsTest
    implements BooleanSupplier {
        private Context_                ctx;
        private Set<Project_>           projects;
        private Boolean                 result;

        private DefaultAllActiveAccessibleProjectsTest(
                Context_ ctx, Set<Project_> projects) {
            this.ctx = ctx;
            this.projects = projects;
        }

        @Override
        public final boolean getAsBoolean() {
            // Computed once on first call. Afterwards ctx and projects are nulled so the request
            // objects can be released. There is no synchronization, so this assumes use from a
            // single thread.
            if (result==null) {
                result = loadResult();
                ctx = null;
                projects = null;
            }
            return result.booleanValue();
        }

        private final boolean loadResult() {
            // True only when every project the user can access is in the requested set. Extra
            // requested projects do not make it false.
            if (projects.containsAll(ctx.projectSet().getAccess()))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
    }

    public static final Project_ getDefaultActiveVisibleProject(
            final UserContext userContext) {
        return getDefaultActiveVisibleProject(userContext, null);
    }

    private static final Predicate<Project_>
    getDefaultProjectFilter(final UserContext userContext) {
        // The base filter is active and visible to the user. The optional extra filter is applied
        // after this one and narrows it further.
        return p -> (p.isActive() && p.userCanSee(userContext));
    }

    public static final Project_ getDefaultActiveVisibleProject(
            final UserContext userContext,
            final Predicate<? super Project_> filter) {
        Stream<? extends Project_> projects = Engine.atoms.projects(
                getDefaultProjectFilter(userContext));
        if (filter != null)
            projects = projects.filter(filter);
        // Yields null when no project passes both filters.
        return projects.findFirst().orElse(null);
    }

    public static final String getDefaultActiveVisibleProjectName(
            final UserContext userContext) {
        return getDefaultActiveVisibleProjectProperty(
                userContext, null, Project::getName);
    }

    public static final String getDefaultActiveVisibleProjectKey(
            final UserContext userContext) {
        return getDefaultActiveVisibleProjectProperty(
                userContext, null, Project::getKey);
    }

    public static final <T> T getDefaultActiveVisibleProjectProperty(
            final UserContext userContext,
            final Predicate<? super Project_> filter,
            final Function<? super Project, ? extends T> get) {

        final Project_ project = getDefaultActiveVisibleProject(userContext, filter);
        // Null when there is no default project; get is never called with null.
        return (project == null)? null : get.apply(project);
    }

    static final RequestedProjects createInstanceForInit(final Context_ ctx) {
        Objects.requireNonNull(ctx, "Context");
        // A missing proj parameter selects the single default project, and "*" selects all
        // accessible projects. Anything else is parsed as a list.
        final String              projsSpec = ctx.urlspec.getProj(1);

        if (projsSpec == null) {
            // default to one project on the journal request
            return createDefaultInstanceForJournalRequest(ctx);

        } else if ("*".equals(projsSpec)) {
            // asking for ALL
            return createAllInstanceForJournalRequest(ctx);

        } else {
            // which projs were requested
            final SequencedSet<Project_> projects = specificProjects(ctx, projsSpec);

            // but if we don't find any, go back to the default
            // (they may have clicked on a bad link)
            if (projects.isEmpty()) {
                // The original spec is passed along, but the resulting instance stores null as
                // projsSpec and is marked as using the default.
                return createDefaultInstanceForJournalRequest(ctx, projsSpec);

            } else {
                // An explicit list may still cover every accessible project, so that test is
                // deferred and computed lazily.
                return new RequestedProjects(projsSpec, projects, false,
                        new DefaultAllActiveAccessibleProjectsTest(ctx, projects));
            }
        }
    }

    /**
     * Falls back to all active accessible projects if none are given
     * or none of the given ones are visible.
     */
    static final RequestedProjects createInstanceForMultipleProjects(
            final Context_ ctx, final Collection<? extends Project> projects) {
        Objects.requireNonNull(ctx, "Context");

        // Both an empty input and an input whose projects are all invalid or invisible widen the
        // request to all accessible projects, not the default.
        if (CollectionsUtil.isNullOrEmpty(projects)) {
            return createAllInstanceForJournalRequest(ctx);
        }
        final SequencedSet<Project_> useProjects = specificProjects(ctx,
                projects.stream().map(Project_.class::cast));

        if (useProjects.isEmpty()) {
            return createAllInstanceForJournalRequest(ctx);

        } else {
            // The spec is rebuilt as comma-joined keys of only the projects that survived
            // filtering.
            return new RequestedProjects(
                    StringUtil.join(useProjects.stream().map(Project::getKey), ','),
                    useProjects, false,
                    new DefaultAllActiveAccessibleProjectsTest(ctx, useProjects));
        }
    }

    static final RequestedProjects createInstanceForSingleProject(final Context_ ctx,
            final Project_ project) {
        Objects.requireNonNull(ctx, "Context");
        final Project_ useProject = getProjectForSingleProject(ctx, project);

        if (useProject == null) {
            // neither the given nor the journal request's project is visible,
            // so fall back to all active accessible projects
            return createAllInstanceForJournalRequest(ctx);

        } else {
            // A single-project instance is never treated as covering all projects, even if the
            // user can access only that one.
            return new RequestedProjects(null,
                    VisibleProjectsImpl.singletonOrEmptySequencedSet(useProject),
                    false, ALL_ACTIVE_ACCESSIBLE_ALWAYS_FALSE);
        }
    }

    private static final SequencedSet<Project_>
    defaultProjects(final Context_ ctx) {
        return VisibleProjectsImpl.singletonOrEmptySequencedSet(
                getDefaultActiveVisibleProject(ctx.getUserContext()));
    }

    private static SequencedSet<Project_>
    specificProjects(final Context_ ctx, final String projsSpec) {
        // Unknown ids or names are dropped by the isValid filter in the overload below. This
        // assumes the lookup result responds to isValid.
        return specificProjects(ctx, StringSplitUtil
                .parseCommaSpaceSemicolonSeperatedSetSkippingQuoted(projsSpec)
                .stream().map(Engine.atoms::getProjectFromIdOrName));
    }

    private static SequencedSet<Project_> specificProjects(
            final Context_ ctx, final Stream<Project_> projs) {
        final TractionSecurityManager_ security = ctx.security();
        // Keeps input order and removes duplicates, so the first requested visible project becomes
        // getFirst().
        return projs.filter(Project::isValid)
                .filter(security::checkSeeProjectQ)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static final RequestedProjects createDefaultInstanceForJournalRequest(
            final Context_ ctx) {
        return createDefaultInstanceForJournalRequest(ctx, null);
    }

    private static final RequestedProjects createDefaultInstanceForJournalRequest(
            final Context_ ctx, final String projsSpec) {
        // the default, either not specified, or the project name/id was invalid;
        // the default active visible project is used as a singleton/empty
        // SequencedSet
        final SequencedSet<Project_> projects = defaultProjects(ctx);

        // The default may be empty when no project is active and visible. isEmpty then reports
        // true while usingDefault is still true.
        return new RequestedProjects(null, projects, true,
                ALL_ACTIVE_ACCESSIBLE_ALWAYS_FALSE);
    }

    private static final RequestedProjects createAllInstanceForJournalRequest(
            final Context_ ctx) {
        final SequencedSet<Project_> projects = getAllActiveAccessible(ctx);
        // The fixed true supplier relies on the set having been built from the same getAccess()
        // view.
        return new RequestedProjects("*", projects, false,
                ALL_ACTIVE_ACCESSIBLE_ALWAYS_TRUE);
    }

    private static final SequencedSet<Project_>
    getAllActiveAccessible(final Context_ ctx) {
        return ctx.getProjects()
                .getAccess()
                .stream()
                .map(Project_.class::cast)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static final Project_ getProjectForSingleProject(final Context_ ctx,
            final Project_ project) {
        final TractionSecurityManager_ security = ctx.security();

        // can the user see the given project
        if (security.checkSeeProjectQ(project)) {
            return project;

            // if not, use the journal request's project
        } else {
            // Falls back to the journal request's project, which passes through the same
            // visibility check.
            final Project_ project2 = ctx.jreq().project();

            if (security.checkSeeProjectQ(project2))
                return project2;

            else
                return null;
        }
    }

    /** an instance without any projects */
    private static final RequestedProjects empty(final Context_ ctx) {
        // Although it has no projects, this instance reports that it includes all accessible
        // projects.
        return new RequestedProjects(null, SequencedSetUtil.emptySequencedSet(),
                false, ALL_ACTIVE_ACCESSIBLE_ALWAYS_TRUE);
    }

    private final String                    projsSpec;
    private final SequencedSet<Project_>    projects;
    private final boolean                   usingDefault;
    private final BooleanSupplier           allActiveAccessible;

    /** only <code>projsSpec</code> may be null */
    private RequestedProjects(String                    projsSpec,
                              SequencedSet<Project_>    projects,
                              boolean                   usingDefault,
                              BooleanSupplier           allActiveAccessible) {
        this.projsSpec              = projsSpec;
        this.projects               = projects;
        this.usingDefault           = usingDefault;
        this.allActiveAccessible    = allActiveAccessible;
    }

    /** @return {@code true} if the projects include all active
     *  projects accessible to the user */
    public final boolean includesAllActiveAccessible() {
        return allActiveAccessible.getAsBoolean();
    }

    /** only valid/visible projects    */
    public final SequencedSet<Project_> get() {
        return Collections.unmodifiableSequencedSet(projects);
    }

    /** no valid/visible projects were found? */
    public final boolean isEmpty() {
        return projects.isEmpty();
    }

    /** @return The first project, <em>or</em> {@code null} if {@link #isEmpty()} */
    public final Project_ getFirst() {
        if (projects.isEmpty())
            return null;
        else
            return projects.getFirst();
    }

    /**
     * @return The only project, <em>or</em> {@code null} if
     *  {@link #includesAllActiveAccessible()} or there is not exactly one project.
     */
    public final Project_ getOnly() {
        // When all accessible projects are included, no single project is reported, even if only
        // one is accessible.
        if (projects.size()!=1 || includesAllActiveAccessible())
            return null;
        else
            return projects.getFirst();
    }

    /** is the given {@link Project} a member of the {@link #projects}? */
    public final boolean contains(Project project) {
        return projects.contains(project);
    }

    /** @return The id of the first project, <em>or</em> {@code -1} if
     *  {@link #isEmpty()} */
    public final int getFirstId() {
        // -1 marks "no project"; valid ids are assumed never to be -1.
        if (projects.isEmpty())
            return -1;
        else
            return projects.getFirst().getId();
    }

    /**
     * @return {@code true} if no projects or only invalid/unknown
     *  or invisible projects were requested and the <em>default</em>
     *  visible active one is used
     */
    public final boolean isUsingDefaultProject() {
        return usingDefault;
    }

    /**
     * @return the requested projects spec; or {@code null}
     *  if the default or a single project is used
     */
    public final String getProjsSpec() {
        return projsSpec;
    }
}
