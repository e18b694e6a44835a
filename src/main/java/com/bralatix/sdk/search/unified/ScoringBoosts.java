/*
 * Builds the score adjusters that unified search applies to each kind of hit: entries, named
 * entries, files, projects, users, label names, principals and view actions. Each public
 * get*HitBooster collects a list of SimpleIncrementalBoost weights from the query context and the
 * source's config properties, then hands it to getBooster with a penalizer that looks at whether
 * the hit or its containing project is active. getBooster returns the penalty-only defaultBooster
 * when the list is empty, and otherwise a SimpleMultiHitBooster that sums the matching weights
 * before boosting or penalizing. All shared state is static final constants, so the returned
 * functions hold only what was captured when they were built.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SimpleSearchQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;
import com.bralatix.sdk.view.tag.ViewActionsEntry;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

public final class ScoringBoosts {
    /**
     * A default booster for {@link ViewActionDisplayWrapper}s.
     */
    public static final ToIntBiFunction<ViewActionDisplayWrapper, Integer> //
    VIEW_ACTION_BOOSTER = new ToIntBiFunction<>() {
        @Override
        public final int applyAsInt(ViewActionDisplayWrapper viewAction, Integer score) {
            // Only wrapped ViewActionsEntry actions get the boost of 2 passed to CommonScoring;
            // every other action keeps its score unchanged.
            if (viewAction instanceof ViewActionsEntry.Wrapper) {
                return CommonScoring.getBoostedScore(score, 2);
            }
            return score;
        }
    };

    /**
     * Base boost added to every boosted score.
     */
    private static final int ANY_MATCH_BASE_BOOST = 9;

    /**
     * These two values serve two roles: as the multiplier argument to
     * CommonScoring.getPenalizedScore, and as building blocks for boost weights (FULL*FULL = 4,
     * FULL+PARTIAL = 3).
     */
    private static final int BOOST_MULTIPLIER_PARTIAL = 1;
    private static final int BOOST_MULTIPLIER_FULL = 2;

    /**
     * Config property names read from the source query properties; each one gates whether a
     * particular favorites, journal-request, following or global-name boost is built.
     */
    private static final String USER_SOURCE_CONFIG_PROP_NAME_BOOST_FOLLOWING = "boost_following";
    private static final String PROJECT_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES = "boost_favorites";
    private static final String LABELNAME_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITE_PROJECT_LABELNAMES = "boost_favorite_project_labelnames";
    private static final String ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES = "boost_favorite_project";
    private static final String LABELNAME_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT_LABELNAMES = "boost_current_journalrequest_project_labelnames";
    private static final String ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT = "boost_current_journalrequest_project";
    private static final String NAMED_ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_GLOBAL = "boost_global_names";

    public static final ToIntFunction<Project> DEFAULT_PROJECT_PENALIZER = new ToIntFunction<Project>() {
        @Override
        public final int applyAsInt(Project project) {
            // A null project is not inactive here, so it gets 0.
            return (inactiveProject(project)) ? 10 : 0;
        }
    };

    public static final ToIntFunction<User> USER_PENALIZER = new ToIntFunction<User>() {
        @Override
        public final int applyAsInt(User user) {
            // Unlike the project penalizers there is no null check, so the user passed in must be
            // non-null.
            return (user.isActive()) ? 0 : 10;
        }
    };

    /**
     * Used for projects and users when the status filter is anything other than EITHER, so those
     * hits are only ever boosted, never penalized.
     */
    public static final ToIntFunction<Object> NO_OP_PENALIZER = new ToIntFunction<>() {
        @Override
        public final int applyAsInt(Object object) {
            return 0;
        }
    };

    private static final ToIntFunction<LabelName> DEFAULT_LABELNAME_PENALIZER = new ToIntFunction<LabelName>() {
        @Override
        public final int applyAsInt(LabelName labelName) {
            // Penalties add up. An inactive label name in an inactive project gets 10 + 5 = 15, an
            // inactive label in an active project gets 10, and an active label in an inactive
            // project gets 5.
            int penalty = 0;
            if (!labelName.isActive()) {
                penalty += 10;
            }
            if (inactiveProject(labelName.getProject())) {
                penalty += 5;
            }
            return penalty;
        }
    };

    /**
     * Used when there are no incremental boosts. Here the penalizer's own amount (for example 15
     * for a label name as above) is passed to getPenalizedScore, unlike SimpleMultiHitBooster,
     * which uses fixed amounts.
     */
    private static final <T> ToIntBiFunction<T, Integer> //
    defaultBooster(ToIntFunction<? super T> getPenalty) {
        return (object, score) -> {
            int penalty = getPenalty.applyAsInt(object);
            if (penalty > 0) {
                return CommonScoring.getPenalizedScore(
                        score,
                        penalty,
                        BOOST_MULTIPLIER_PARTIAL);
            }
            return score;
        };
    }

    /**
     * Adapts inactiveProject to any hit type through an accessor for its containing project. A hit
     * whose accessor returns null gets 0.
     */
    private static final <T> ToIntFunction<T> defaultContainingProjectPenalizer(
            Function<? super T, ? extends Project> getContainingProject) {
        return (object) -> {
            return inactiveProject(getContainingProject.apply(object))
                    ? 10
                    : 0;
        };
    }

    /**
     * Returns true only for a non-null project whose isActive is false.
     */
    private static final boolean inactiveProject(Project containingProject) {
        if (containingProject != null) {
            if (!containingProject.isActive()) {
                return true;
            }
        }
        return false;
    }

    private static final int getPenalizedScoreOnInactiveProject(
            int score,
            Project project,
            int penalty) {
        if (project != null) {
            if (!project.isActive()) {
                return CommonScoring.getPenalizedScore(
                        score,
                        penalty,
                        0);
            }
        }
        return score;
    }

    /**
     * A single weighted condition. It yields its weight when the predicate matches and 0
     * otherwise, so SimpleMultiHitBooster can just add the results. The predicate receives the hit
     * as given, with no null check.
     */
    private static final class SimpleIncrementalBoost<T> implements ToIntFunction<T> {
        private final Predicate<T> tester;
        private final int boost;

        private SimpleIncrementalBoost(
                Predicate<T> tester,
                int boost) {
            this.tester = tester;
            this.boost = boost;
        }

        @Override
        public final int applyAsInt(T object) {
            if (tester.test(object)) {
                return boost;
            }
            return 0;
        }
    }

    /**
     * Combines any number of weighted conditions with one penalizer. The summed weight chooses
     * between the boosted path and the unboosted path, and the penalizer is consulted on both
     * paths.
     */
    private static final class SimpleMultiHitBooster<T> implements ToIntBiFunction<T, Integer> {
        private final int anyMatchBaseBoost;
        private final List<? extends ToIntFunction<? super T>> boosters;
        private final ToIntFunction<? super T> getPenalty;

        private SimpleMultiHitBooster(
                int anyMatchBaseBoost,
                List<? extends ToIntFunction<? super T>> boosters,
                ToIntFunction<? super T> getPenalty) {
            this.anyMatchBaseBoost = anyMatchBaseBoost;
            this.boosters = boosters;
            this.getPenalty = getPenalty;
        }

        @Override
        public final int applyAsInt(T object, Integer score) {
            int boost = 0;

            // Every booster is evaluated, so weights from several matching conditions add up. For
            // example, an entry in a favorite project (2) that is also in the current project (3)
            // scores 5.
            for (ToIntFunction<? super T> booster : boosters) {
                boost += booster.applyAsInt(object);
            }

            // Only a sum above zero counts as a match. With the non-negative weights built here, a
            // zero sum means no condition matched.
            if (boost > 0) {
                return getBoosted(object, score, boost);
            } else {
                return getUnboosted(object, score);
            }
        }

        private final int getBoosted(T object, int score, int incrementalBoost) {
            int penalty = getPenalty.applyAsInt(object);
            // Only whether the penalty is positive matters here, not its amount. The penalty
            // passed on shrinks as the boost grows past 15: an incremental boost of 5 gives
            // min(15, 5) = 5, while 17 gives min(3, 5) = 3.
            if (penalty > 0) {
                return CommonScoring.getPenalizedScore(
                        score,
                        Math.min(
                                20 - incrementalBoost,
                                5),
                        BOOST_MULTIPLIER_PARTIAL);
            }
            // Example: an entry in a favorite project (2) tagged with the current milestone (4),
            // in an active project, is boosted by 9 + 6 = 15.
            return CommonScoring.getBoostedScore(
                    score,
                    anyMatchBaseBoost + incrementalBoost);
        }

        /**
         * A penalized hit with no matching condition is always lowered by the fixed amount 10,
         * whatever its penalizer returned (5, 10 or 15).
         */
        private final int getUnboosted(T object, int score) {
            int penalty = getPenalty.applyAsInt(object);
            if (penalty > 0) {
                return CommonScoring.getPenalizedScore(
                        score,
                        10,
                        BOOST_MULTIPLIER_PARTIAL);
            }
            return score;
        }
    }

    private ScoringBoosts() {
    }

    /**
     * Entries can collect favorite-project (2), journal-request-project (1), current-milestone
     * (4), current-goal (4) and current-project (3) weights. An inactive containing project is the
     * only penalty.
     */
    public static final ToIntBiFunction<? super Entry, Integer> //
    getEntryHitBooster(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getEntryIncrementalBoosts(
                        query,
                        sourceQueryProps),
                defaultContainingProjectPenalizer(Entry::getContainingProject));
    }

    /**
     * Uses the same weights as entries, but the project-set tests also fall back to the project
     * named in the page name, and they match global names when boost_global_names allows it.
     */
    public static final ToIntBiFunction<? super NamedEntry, Integer> //
    getNamedEntryHitBooster(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getNamedEntryIncrementalBoosts(
                        query,
                        sourceQueryProps),
                defaultContainingProjectPenalizer(Entry::getContainingProject));
    }

    /**
     * Files get only the project-based weights (favorite 2, journal request 1, current project 3),
     * with no milestone or goal matching.
     */
    public static final ToIntBiFunction<? super File, Integer> //
    getFileHitBooster(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getFileIncrementalBoosts(
                        query,
                        sourceQueryProps),
                defaultContainingProjectPenalizer(File::getContainingProject));
    }

    /**
     * The active-status penalty applies only when the search admits both active and inactive
     * projects (EITHER).
     */
    public static final ToIntBiFunction<? super Project, Integer> //
    getProjectHitBooster(
            SimpleSearchQuery query,
            GetProperty sourceQueryProps,
            ActiveStatusFilter statusFilter) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getProjectIncrementalBoosts(
                        query,
                        sourceQueryProps),
                (statusFilter == ActiveStatusFilter.EITHER)
                        ? DEFAULT_PROJECT_PENALIZER
                        : NO_OP_PENALIZER);
    }

    /**
     * Users may get a weight of 1 for being followed. Inactive users are penalized only under the
     * EITHER filter.
     */
    public static final ToIntBiFunction<? super User, Integer> //
    getUserHitBooster(
            SimpleSearchQuery query,
            GetProperty sourceQueryProps,
            ActiveStatusFilter statusFilter) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getUserIncrementalBoosts(
                        query,
                        sourceQueryProps),
                (statusFilter == ActiveStatusFilter.EITHER)
                        ? USER_PENALIZER
                        : NO_OP_PENALIZER);
    }

    /**
     * Label names are weighted by the project they belong to and penalized by the combined label
     * and project activity rule.
     */
    public static final ToIntBiFunction<? super LabelName, Integer> //
    getLabelNameHitBooster(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        return getBooster(
                ANY_MATCH_BASE_BOOST,
                getLabelNameIncrementalBoosts(
                        query,
                        sourceQueryProps),
                DEFAULT_LABELNAME_PENALIZER);
    }

    /**
     * Principals get no incremental boosts: the score is lowered, by a penalty of 10, only when
     * the containing project is inactive.
     */
    public static final ToIntBiFunction<? super Principal, Integer> //
    getPrincipalHitBooster(
            UnifiedSearchQuery query, //
            GetProperty sourceQueryProps) {
        return defaultBooster(defaultContainingProjectPenalizer(Principal::getContainingProject));
    }

    public static final <T> ToIntBiFunction<? super T, Integer> //
    getBooster(
            int anyMatchBaseBoost,
            List<? extends ToIntFunction<? super T>> boosters,
            ToIntFunction<? super T> getPenalty) {
        // An empty list (for example when every boost property is off) falls back to the
        // penalty-only booster. A non-empty list is stored as given by the multi-hit booster.
        if (boosters.isEmpty()) {
            return defaultBooster(getPenalty);
        } else {
            return new SimpleMultiHitBooster<>(
                    anyMatchBaseBoost,
                    boosters,
                    getPenalty);
        }
    }

    private static final List<SimpleIncrementalBoost<? super Entry>> //
    getEntryIncrementalBoosts(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        // Conditions whose inputs are absent (null project set, null milestone, goal or current
        // project) contribute nothing, so the list may end up empty.
        List<SimpleIncrementalBoost<? super Entry>> incrementalBoosts = new ArrayList<>();

        // The project-set helper returns null when favorites are switched off or the set is empty;
        // that null is what is handed to addIfNotNull.
        CollectionsUtil.addIfNotNull(
                getDocumentContainingProjectIncrementalBoost(
                        getFavorites(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES),
                        BOOST_MULTIPLIER_FULL),
                incrementalBoosts);

        CollectionsUtil.addIfNotNull(
                getDocumentContainingProjectIncrementalBoost(
                        getJournalRequestProjects(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT),
                        BOOST_MULTIPLIER_PARTIAL),
                incrementalBoosts);

        // The matcher is null when the query has no current milestone id, in which case no
        // milestone weight is added.
        Predicate<Entry> isCurrentMilestone = getCurrentMilestoneEntryMatcher(
                query.getCurrentMilestoneId());
        if (isCurrentMilestone != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentMilestone,
                            BOOST_MULTIPLIER_FULL * BOOST_MULTIPLIER_FULL));
        }

        Predicate<Entry> isCurrentGoal = getCurrentGoalEntryMatcher(
                query.getCurrentGoalId());
        if (isCurrentGoal != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentGoal,
                            BOOST_MULTIPLIER_FULL * BOOST_MULTIPLIER_FULL));
        }

        // Weight 3 sits between the favorites weight (2) and the milestone and goal weights (4).
        Predicate<? super Entry> isCurrentProject = getCurrentProjectDocumentMatcher(query.getCurrentProject());
        if (isCurrentProject != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentProject,
                            BOOST_MULTIPLIER_FULL + BOOST_MULTIPLIER_PARTIAL));
        }

        return incrementalBoosts;
    }

    private static final List<SimpleIncrementalBoost<? super NamedEntry>> //
    getNamedEntryIncrementalBoosts(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        List<SimpleIncrementalBoost<? super NamedEntry>> incrementalBoosts = new ArrayList<>();

        // Passed into both project-set tests below. When true, an entry whose page name is global
        // matches a favorites or journal-request set even if its containing project is not in that
        // set.
        boolean boostGlobal = sourceQueryProps.getBooleanProperty(
                NAMED_ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_GLOBAL,
                true);

        CollectionsUtil.addIfNotNull(
                getNamedEntryContainingProjectIncrementalBoost(
                        getFavorites(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES),
                        boostGlobal,
                        BOOST_MULTIPLIER_FULL),
                incrementalBoosts);

        CollectionsUtil.addIfNotNull(
                getNamedEntryContainingProjectIncrementalBoost(
                        getJournalRequestProjects(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT),
                        boostGlobal,
                        BOOST_MULTIPLIER_PARTIAL),
                incrementalBoosts);

        Predicate<Entry> isCurrentMilestone = getCurrentMilestoneEntryMatcher(
                query.getCurrentMilestoneId());
        if (isCurrentMilestone != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentMilestone,
                            BOOST_MULTIPLIER_FULL * BOOST_MULTIPLIER_FULL));
        }

        Predicate<Entry> isCurrentGoal = getCurrentGoalEntryMatcher(
                query.getCurrentGoalId());
        if (isCurrentGoal != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentGoal,
                            BOOST_MULTIPLIER_FULL * BOOST_MULTIPLIER_FULL));
        }

        Predicate<? super Entry> isCurrentProject = getCurrentProjectDocumentMatcher(query.getCurrentProject());
        if (isCurrentProject != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentProject,
                            BOOST_MULTIPLIER_FULL + BOOST_MULTIPLIER_PARTIAL));
        }

        return incrementalBoosts;
    }

    private static final List<SimpleIncrementalBoost<? super File>> //
    getFileIncrementalBoosts(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        // The same pattern as entries, minus the milestone and goal matchers, which need an Entry.
        List<SimpleIncrementalBoost<? super File>> incrementalBoosts = new ArrayList<>();

        CollectionsUtil.addIfNotNull(
                getDocumentContainingProjectIncrementalBoost(
                        getFavorites(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES),
                        BOOST_MULTIPLIER_FULL),
                incrementalBoosts);

        CollectionsUtil.addIfNotNull(
                getDocumentContainingProjectIncrementalBoost(
                        getJournalRequestProjects(
                                query,
                                sourceQueryProps,
                                ENTRY_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT),
                        BOOST_MULTIPLIER_PARTIAL),
                incrementalBoosts);

        Predicate<? super File> isCurrentProject = getCurrentProjectDocumentMatcher(
                query.getCurrentProject());
        if (isCurrentProject != null) {
            incrementalBoosts.add(
                    new SimpleIncrementalBoost<>(
                            isCurrentProject,
                            BOOST_MULTIPLIER_FULL + BOOST_MULTIPLIER_PARTIAL));
        }

        return incrementalBoosts;
    }

    private static final List<SimpleIncrementalBoost<? super Project>> //
    getProjectIncrementalBoosts(
            SimpleSearchQuery query,
            GetProperty sourceQueryProps) {
        // Here the favorites test checks the project hit itself rather than a containing project,
        // with weight 1.
        List<SimpleIncrementalBoost<? super Project>> boosts = new ArrayList<>();

        CollectionsUtil.addIfNotNull(
                getIsInProjectSetTest(
                        getFavorites(
                                query,
                                sourceQueryProps,
                                PROJECT_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITES),
                        BOOST_MULTIPLIER_PARTIAL),
                boosts);

        return boosts;
    }

    private static final List<SimpleIncrementalBoost<? super User>> //
    getUserIncrementalBoosts(
            SimpleSearchQuery query,
            GetProperty sourceQueryProps) {
        // Following users are gathered from the personal context's follow relationships into an
        // immutable set; Guava's copyOf drops duplicates and throws on null elements.
        if (sourceQueryProps.getBooleanProperty(USER_SOURCE_CONFIG_PROP_NAME_BOOST_FOLLOWING)) {
            Set<User> following = ImmutableSet.copyOf(
                    query.getContext().getPersonal().getFollowing(User.FollowRelationship.SortOrder.NONE).stream()
                            .map(User.FollowRelationship::getFollowingOrFollowerUser)
                            .iterator());
            // An empty following set yields an empty list, so getBooster falls back to the
            // penalty-only booster.
            if (!following.isEmpty()) {
                return ImmutableList.of(new SimpleIncrementalBoost<>(following::contains, 1));
            }
        }
        return ImmutableList.of();
    }

    private static final List<SimpleIncrementalBoost<? super LabelName>> //
    getLabelNameIncrementalBoosts(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps) {
        // Both the favorites and the journal-request tests look at LabelName::getProject, each
        // with weight 1, so a label in a project in both sets gets 2.
        List<SimpleIncrementalBoost<? super LabelName>> boosts = new ArrayList<>();

        CollectionsUtil.addIfNotNull(
                getIsInProjectSetTest(
                        getFavorites(
                                query,
                                sourceQueryProps,
                                LABELNAME_SOURCE_CONFIG_PROP_NAME_BOOST_FAVORITE_PROJECT_LABELNAMES),
                        BOOST_MULTIPLIER_PARTIAL,
                        LabelName::getProject),
                boosts);

        CollectionsUtil.addIfNotNull(
                getIsInProjectSetTest(
                        getJournalRequestProjects(
                                query,
                                sourceQueryProps,
                                LABELNAME_SOURCE_CONFIG_PROP_NAME_BOOST_CURRENT_JOURNALREQUEST_PROJECT_LABELNAMES),
                        BOOST_MULTIPLIER_PARTIAL,
                        LabelName::getProject),
                boosts);

        return boosts;
    }

    /**
     * Entry and File hits are tested through Document::getContainingProject. The method returns
     * null when the set is null or empty.
     */
    private static final SimpleIncrementalBoost<Document> //
    getDocumentContainingProjectIncrementalBoost(
            Set<Project> projects,
            int incrementalBoost) {
        return getIsInProjectSetTest(
                projects,
                incrementalBoost,
                Document::getContainingProject);
    }

    private static final SimpleIncrementalBoost<NamedEntry> //
    getNamedEntryContainingProjectIncrementalBoost(
            Set<Project> projects,
            boolean boostGlobal,
            int incrementalBoost) {
        // A null or empty set yields no boost rather than a predicate that can never match.
        if (CollectionsUtil.isNullOrEmpty(projects)) {
            return null;
        }
        return new SimpleIncrementalBoost<>(
                (NamedEntry entry) -> {
                    // Matches on the containing project first
                    if (projects.contains(entry.getContainingProject())) {
                        return true;
                    }

                    // Otherwise uses the PageName, including any embedded
                    // project in the name project string to determine the project:
                    PageName name = entry.getName();
                    // A global name has no project of its own, so the boostGlobal flag alone
                    // decides the match.
                    if (name.isGlobal()) {
                        return boostGlobal;
                    }

                    return projects.contains(name.getProject());

                },
                incrementalBoost);
    }

    /**
     * Generic form: the project to test is pulled from the hit by getProject, and a null result
     * simply fails contains unless the set holds null, which the Guava sets built here cannot.
     */
    private static final <T> SimpleIncrementalBoost<T> //
    getIsInProjectSetTest(
            Set<Project> projects,
            int incrementalBoost,
            Function<? super T, ? extends Project> getProject) {
        if (CollectionsUtil.isNullOrEmpty(projects)) {
            return null;
        }
        return new SimpleIncrementalBoost<>(
                (object) -> projects.contains(getProject.apply(object)),
                incrementalBoost);
    }

    /**
     * Overload for project hits, which are tested for membership directly.
     */
    private static final SimpleIncrementalBoost<Project> //
    getIsInProjectSetTest(
            Set<Project> projects,
            int incrementalBoost) {
        if (CollectionsUtil.isNullOrEmpty(projects)) {
            return null;
        }
        return new SimpleIncrementalBoost<>(
                projects::contains,
                incrementalBoost);
    }

    private static final Predicate<Document> //
    getCurrentProjectDocumentMatcher(Project currentProject) {
        return getCurrentProjectMatcher(currentProject, Document::getContainingProject);
    }

    private static final <T> Predicate<T> //
    getCurrentProjectMatcher(
            Project currentProject,
            Function<? super T, Project> getProject) {
        // A null current project means no current-project weight is built.
        if (currentProject == null) {
            return null;
        }
        // getProject may return null here; equals is called on the non-null current project.
        return (object) -> currentProject.equals(getProject.apply(object));
    }

    private static final Predicate<Entry> //
    getCurrentGoalEntryMatcher(TractionId goalId) {
        // A null goal id yields no matcher. Goal entries themselves are excluded, so only entries
        // tagged with that goal can match.
        if (goalId == null) {
            return null;
        }
        return (Entry entry) -> {
            if (entry.isGoal()) {
                return false;
            }
            return matchesEntryTag(entry, "goal", goalId);
        };
    }

    private static final Predicate<Entry> //
    getCurrentMilestoneEntryMatcher(TractionId milestoneId) {
        if (milestoneId == null) {
            return null;
        }
        // Both milestones and goals are excluded here, so an entry matches only through its
        // milestone tag.
        return (Entry entry) -> {
            // milestones and goals themselves are not matched
            if (entry.isMilestone() || entry.isGoal()) {
                return false;
            }
            return matchesEntryTag(entry, "milestone", milestoneId);
        };
    }

    private static final boolean matchesEntryTag(
            Entry entry,
            String labelNameBucketName,
            TractionId id) {
        // Expects at most one label in the named bucket; an entry with none there does not match.
        // The id is non-null because the callers return early on null ids.
        LabelName labelName = SdkServiceUtil.getExpectedSingleLabelNameForBucket(
                entry,
                labelNameBucketName);
        if (labelName == null) {
            return false;
        }
        return id.equals(labelName.getTractionId());
    }

    private static final Set<Project> getFavorites(
            SimpleSearchQuery query,
            GetProperty sourceQueryProps,
            String propName) {
        // The third argument is true here but false in getJournalRequestProjects. A null return
        // means no favorites boost is built.
        if (SimpleProperties.loadBoolean(
                sourceQueryProps,
                propName,
                true)) {
            // The favorites are copied into an immutable set, so the predicates built from it test
            // a fixed snapshot.
            return ImmutableSet.copyOf(query.getContext().getProjects().getFavorites());
        }
        return null;
    }

    private static final Set<Project> getJournalRequestProjects(
            UnifiedSearchQuery query,
            GetProperty sourceQueryProps,
            String propName) {
        if (SimpleProperties.loadBoolean(
                sourceQueryProps,
                propName,
                false)) {
            CJournalRequest jrequest = query.getContext().getDefaultJournalRequest();
            // When the journal request covers all projects no set is returned, so no
            // journal-request weight is built. Otherwise its projects are copied into an immutable
            // set.
            if (!jrequest.includesAllProjects()) {
                return ImmutableSet.copyOf(jrequest.getProjects());
            }
        }
        return null;
    }
}
