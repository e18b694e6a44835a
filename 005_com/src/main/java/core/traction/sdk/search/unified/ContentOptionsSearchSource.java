/*
 * Offers search-in-content choices for a typed query. Each query yields an all-projects option,
 * plus a one-project option when the default journal request is limited to one project. The user's
 * scope preference decides which of the two comes first. Each option is a
 * SimpleContentSearchOption wrapped in a SimpleContentOptionSearchResult whose score sits one
 * below a prefix match. Options that arrive in another form are normalized through getOrCopy, so
 * every result holds the immutable form. When a result is rendered, modifyScope copies the query
 * text and project scoping into the template scope.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ContentSearchOption;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class ContentOptionsSearchSource extends UnifiedSearchSource<ContentSearchOption> {
    /**
     * Immutable value holding query text and an optional project set; a null set means no scoping
     * and reads back as an empty set. Equality and hashing use only the text and scoping, so it
     * can equal any ContentSearchOption with the same pair.
     */
    protected static final class SimpleContentSearchOption implements ContentSearchOption, AbstractUnifiedSearchResult.NamedObject<ContentSearchOption> {
        public static final SimpleContentSearchOption createInstance(final String queryText, final Set<Project> projects) {
            // ImmutableSet.copyOf keeps later changes to the caller's set from reaching the
            // option; a null set stays null here and is turned into an empty set only on read.
            return new SimpleContentSearchOption(queryText, projects == null ? null : ImmutableSet.copyOf(projects));
        }
        public static final SimpleContentSearchOption createInstance(final String queryText, final Project singleProject) {
            // A null project yields the all-projects option, which is what getAllProjectsOption
            // relies on.
            return new SimpleContentSearchOption(queryText, singleProject == null ? null : ImmutableSet.of(singleProject));
        }
        public static final SimpleContentSearchOption getOrCopy(final ContentSearchOption option) {
            if (option instanceof SimpleContentSearchOption) {
                return (SimpleContentSearchOption) option;
            }
            else {
                // Options of another type are rebuilt from their text and scoping, so a result
                // always carries this immutable class.
                return createInstance(option.getSearchText(), option.getProjectScoping());
            }
        }
        private final String queryText;
        private final ImmutableSet<Project> projects;
        SimpleContentSearchOption(final String queryText, final ImmutableSet<Project> projects) {
            this.queryText = queryText;
            this.projects = projects;
        }
        @Override
        public final Set<Project> getProjectScoping() {
            // modifyScope calls isEmpty on the returned set, so a null field is turned into an
            // empty set rather than passed on.
            if (projects == null) {
                return ImmutableSet.of();
            } else {
                return projects;
            }
        }
        @Override
        public final String getSearchText() {
            return queryText;
        }
        @Override
        public final String getName() {
            // Exactly one project gives "content-search-" plus that project's id; no project or
            // several give "content-search-*". For example, a single project with id 7 gives
            // content-search-7.
            final StringBuilder ret = new StringBuilder("content-search-");
            final Project singleProject = singleProject();
            if (singleProject == null) {
                ret.append("*");
            } else {
                ret.append(projects.iterator().next().getId());
            }
            return ret.toString();
        }
        @Override
        public final String getDisplayName() {
            final Project singleProject = singleProject();
            if (singleProject != null) {
                // The one-project message receives the project display name, then the query text;
                // the all-projects message receives only the query text.
                return i18n.core("unified_search_content_options_one_project", new String[]{singleProject.getDisplayName(), queryText});
            } else {
                return i18n.core("unified_search_content_options_all_projects", new String[]{queryText});
            }
        }
        @Override
        public final String toString() {
            return getName();
        }
        @Override
        public final boolean equals(final Object other) {
            // Accepts any ContentSearchOption, not only this class. Search text is compared
            // null-tolerantly and scoping by set equality, so a null-scoped option equals one
            // whose scoping is an empty set.
            if (other instanceof ContentSearchOption) {
                final ContentSearchOption otherOption = (ContentSearchOption) other;
                if (Objects.equals(getSearchText(), otherOption.getSearchText())) {
                    if (getProjectScoping().equals(otherOption.getProjectScoping())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Built from the same two values as equals, including the normalized scoping, so
            // options that are equal hash alike.
            return Objects.hash(getSearchText(), getProjectScoping());
        }

        @Override
        public final ContentSearchOption getObject() {
            return this;
        }

        private final Project singleProject() {
            // CollectionsUtil.size is used because projects may be null; only a set of exactly one
            // project counts as single.
            if (CollectionsUtil.size(projects) == 1) {
                return projects.iterator().next();
            } else {
                return null;
            }
        }
    }

    // Scores just below a prefix match.
    private static final ScoredHit getSyntheticScoredHit(final String queryText) {
        // Every option from this source gets this same score whatever its scoping, and the hit
        // records the query text under the field name "queryText".
        return new ScoredHit(CommonScoring.STANDARD_SCORING_SCALE.prefixMatch() - 1,
                "queryText", queryText);
    }

    /**
     * Non-static so that getSource can return the enclosing source instance.
     */
    private final class SimpleContentOptionSearchResult extends AbstractUnifiedSearchResult<ContentSearchOption> implements UnifiedSearchResult<ContentSearchOption> {

        private SimpleContentOptionSearchResult(final SimpleContentSearchOption option, final ScoredHit scoredHit) {
            super(option, scoredHit);
        }
        @Override
        public final UnifiedSearchSource<ContentSearchOption> getSource() {
            return ContentOptionsSearchSource.this;
        }
        @Override
        public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
            return "";
        }
        @Override
        public final void modifyScope(final Scope scope) {
            final ContentSearchOption option = (ContentSearchOption) this.getObject();
            // Template variables: rs holds the query text, allProjects is the string "true" or
            // "false", and projects holds the full scoping set. When there is scoping, the first
            // project in the set's iteration order becomes the scope's current project.
            scope.setVariable("rs", option.getSearchText());
            final Set<Project> projects = option.getProjectScoping();
            if (!projects.isEmpty()) {
                scope.setVariable("allProjects", "false");
                scope.setCurrentProject(projects.iterator().next());
                scope.setVariable("projects", projects);
            } else {
                scope.setVariable("allProjects", "true");
            }
            scope.setVariable("displayName", getDisplayName());
        }
    }

    @Override
    public final Class<ContentSearchOption> getResultType() {
        return ContentSearchOption.class;
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends ContentSearchOption>> find(final UnifiedSearchFindContext<ContentSearchOption> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();
        final boolean singleProj = isScopedToSingleProject(query);
        // Capacity matches the one or two results added below.
        final Collection<UnifiedSearchResult<? extends ContentSearchOption>> results = new ArrayList<>(singleProj ? 2 : 1);
        if (singleProj) {
            final Context context = query.getContext();
            // The user preference defaults to "current" when unset, which puts the one-project
            // option first; any other value puts the all-projects option first.
            if (SimpleProperties.loadString(context.getUser().getUserPreferences(context).getProperties(), "search_content_default_space_scope", "current").equals("current")) {

                results.add(getSingleProjectOption(query));
                results.add(getAllProjectsOption(query));
            } else {
                results.add(getAllProjectsOption(query));
                results.add(getSingleProjectOption(query));
            }
        }else {
            results.add(getAllProjectsOption(query));
        }
        return results.iterator();
    }

    @Override
    public UnifiedSearchResult<ContentSearchOption> createSyntheticResult(UnifiedSearchQuery query, ContentSearchOption option) {
        // Both arguments must be non-null; the score is taken from the query text, not from
        // anything in the option.
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(option, "ContentSearchOption");
        return createResult(option, getSyntheticScoredHit(query.getText()));
    }

    @Override
    protected final Function<? super ContentSearchOption, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<ContentSearchOption> findContext) {
        final String queryText = findContext.getQuery().getText();
        // Captures the query text once; the returned function ignores the option it is given.
        return (ContentSearchOption option) -> getSyntheticScoredHit(queryText);
    }

    @Override
    protected UnifiedSearchResult<? extends ContentSearchOption> createResult(UnifiedSearchFindContext<ContentSearchOption> findContext, ContentSearchOption option, ScoredHit hit) {
        return createResult(option, hit);
    }

    /**
     * Shared by the synthetic path and the base-class path, so both normalize the option through
     * getOrCopy.
     */
    private final UnifiedSearchResult<ContentSearchOption> createResult(final ContentSearchOption option, final ScoredHit hit) {
        return new SimpleContentOptionSearchResult(SimpleContentSearchOption.getOrCopy(option), hit);
    }

    private final boolean isScopedToSingleProject(final UnifiedSearchQuery query) {
        final CJournalRequest jrequest = query.getContext().getDefaultJournalRequest();
        // Counts as single-project only when the request names one project and does not also
        // include all projects; otherwise find offers only the all-projects option.
        if (jrequest.getOnlyProject() != null && !jrequest.includesAllProjects()) {
            return true;
        } else {
            return false;
        }
    }

    private final UnifiedSearchResult<ContentSearchOption> getSingleProjectOption(final UnifiedSearchQuery query) {
        return createResult(query.getText(), query.getContext().getDefaultJournalRequest().getOnlyProject());
    }

    private final UnifiedSearchResult<ContentSearchOption> getAllProjectsOption(final UnifiedSearchQuery query) {
        return createResult(query.getText(), (Project) null);
    }

    /**
     * Builds a result from raw text and an optional project; a null project gives the all-projects
     * option.
     */
    final SimpleContentOptionSearchResult createResult(final String queryText, final Project singleProject) {
        return new SimpleContentOptionSearchResult(SimpleContentSearchOption.createInstance(queryText, singleProject), getSyntheticScoredHit(queryText));
    }
}
