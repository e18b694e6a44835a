/*
 * Answers a journal query from the tsiDb meta index by handing index entry type names, author ids
 * and project ids to tsiDb.Meta.findEntries, with a per-fqid predicate applied on top. The factory
 * methods first sort the request's type and author filters into a MetaFilterMode. They can also
 * fold the project, type and author sets pinned down by the search expression into the request's
 * own parameters. They then pick the extra fqid filter and build Parameters, a tight date range
 * and a chunk size. getResults pages lazily: each Chunk runs one meta_request, and the next Chunk
 * seeks past the previous chunk's last fqid. MetaRequestResultSetIterator chains those chunks, and
 * RawMetaResultsIterable turns their fqids into SimplestEntryResult. getSearchResults instead runs
 * one bounded meta request and gives up with null if more results remain.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.IndexEntryTypeSetsIntersection;
import core.traction.sdk.SimplestEntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbUser;
import tsi.config.ConfigurationManager;
import tsi.config.IndexEntryTypeFactory_;
import tsi.daterange;
import tsi.eval.AuthorMatchingFunction;
import tsi.eval.Evaluator;
import tsi.eval.FunctionType;
import tsi.eval.IndexTypeMatchingFunction;
import tsi.eval.ProjectMatchingFunction;
import tsi.meta_request;
import tsi.tsiDb;

/**
 * Holds only the meta lookup Parameters and the chunk size; jreq, fqidFilter, dateRange, mapping
 * and sortOrder are passed to the superclass and read from there.
 */
public final class TsiDbMetaRequest extends
        AbstractTsiDbEntriesRequest<SimplestEntryResult>
{
    // chunk size limits for meta requests
    private static final int RESULTS_PER_REQUESTED_RESULT = 25;
    /**
     * Upper cap on a getResults chunk; getMaxPerMetaRequestChunkMain scales the requested result
     * count by RESULTS_PER_REQUESTED_RESULT and clips it here.
     */
    private static final int MAX_RESULTS_PER_CHUNK_MAIN = 10000;
    /**
     * Used only by getSearchResults, which runs a single meta request of this size and returns
     * null when more matches remain.
     */
    private static final int MAX_RESULTS_PER_CHUNK_SEARCH = 2500;

    /**
     * Result of getMetaFilterMode; createInstance builds a request only for the three compatible
     * modes and returns null for NO_FILTERS and NO_COMPATIBLE_FILTERS.
     */
    private enum MetaFilterMode {
        NO_FILTERS, // used when neither type nor author filters apply
        FULLY_COMPATIBLE, // used when all filters specified are compatible
        AUTHORS_COMPATIBLE_ONLY, // used when only author filters are compatible
        AUTHORS_COMPATIBLE_NO_TYPES, // used when author filters are compatible, and no type filters are specified
        NO_COMPATIBLE_FILTERS; // used as a placeholder when filters are specified, but none are compatible
    }

    /**
     * Chooses which predicate getRequiredFilter ANDs onto the basic meta filter; NONE keeps the
     * basic filter alone.
     */
    private enum RequiredFilterMode {
        OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER, // used when reclassification, moderation or custom types are requested
        NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER, // used when no type filters are specified
        REQUESTED_INDEX_TYPES, // used when the requested index types can't be handled by the meta request
        NONE; // no filter beyond the basic one
    }

    /**
     * A type filter counts only when its names resolve to EXECUTABLE; for example, types that
     * include one with no queryable filter give PREDICATE, and then an author filter yields
     * AUTHORS_COMPATIBLE_ONLY, and its absence yields NO_COMPATIBLE_FILTERS.
     */
    private static final MetaFilterMode getMetaFilterMode(JournalRequest_ jreq) {
        if (jreq.hasEntryTypeFilter()) {
            switch (getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
                case EXECUTABLE:
                    return MetaFilterMode.FULLY_COMPATIBLE;

                // NO_OP (the type name collection is null) is treated as if no type filter were
                // present, so control falls through to the author check below.
                case NO_OP:
                    break;

                // Any other mode, such as PREDICATE or EMPTY, means the types cannot go into the
                // meta lookup.
                default:
                    if (jreq.hasAuthorFilter()) {
                        return MetaFilterMode.AUTHORS_COMPATIBLE_ONLY;
                    } else {
                        return MetaFilterMode.NO_COMPATIBLE_FILTERS;
                    }
            }
        }

        if (jreq.hasAuthorFilter()) {
            return MetaFilterMode.AUTHORS_COMPATIBLE_NO_TYPES;
        }

        // no type filter to apply and no author filter
        return MetaFilterMode.NO_FILTERS;
    }

    /**
     * The three arguments of tsiDb.Meta.findEntries; indexTypes and authorIds may be null, while
     * both factories always build a non-null projectIds set.
     */
    private static final class Parameters
    {
        public final String[] indexTypes;

        public final int[] authorIds;

        public final Set<Integer> projectIds;

        private Parameters(String[] indexTypes, Set<Integer> projectIds,
                int[] authorIds) {
            this.indexTypes = indexTypes;
            this.authorIds = authorIds;
            this.projectIds = projectIds;
        }

        @Override
        public final String toString() {
            // Used in toString of the request, which feeds debug output, status details,
            // RawResultSet labels and exception messages; null members print as "(none)".
            return "{" + ArrayUtils.toString(indexTypes, "(none)") + ";" +
                    Objects.toString(projectIds, "(none)") + ";" +
                    ArrayUtils.toString(authorIds, "(none)") + "}";
        }
    }

    private static final IndexEntryTypeFactory_ indexEntryTypeFactory() {
        return ConfigurationManager.getIndexEntryTypes();
    }

    /**
     * Public entry where the given request serves both as the original request and as the working
     * request.
     */
    public static final TsiDbMetaRequest createInstance(TsiDbJournalInfo journalInfo,
            JournalRequest_ jreq) {
        return createInstance(journalInfo, jreq, /* jreq = */jreq);
    }

    /**
     * Dispatches on the filter mode: FULLY_COMPATIBLE passes the requested type names to the meta
     * lookup, while the two author-only modes pass null types and leave type handling to the fqid
     * filter.
     */
    private static final TsiDbMetaRequest createInstance(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, JournalRequest_ jreq) {
        MetaFilterMode metaFilterMode = getMetaFilterMode(jreq);
        Debug.explain.println("TsiDbMetaRequest: meta filter mode = ", metaFilterMode);

        switch (metaFilterMode) {
            case FULLY_COMPATIBLE:
                // special and custom types also need the filter for unrequested special index entry types
                if (containsAnyReclassificationModerationOrCustomTypes(
                        jreq.getRequestedEntryTypes())) {
                    Debug.explain.println(
                            "TsiDbMetaRequest: all filters compatible, but requests either reclassification types, moderation types, or custom types; using => ",
                            RequiredFilterMode.OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER);
                    // Reclassification, moderation and custom types need the extra filter that
                    // drops special index entry types the request did not ask for.
                    return createInstanceForJournalRequestParameters(journalInfo, originalJreq,
                            /* jreq = */jreq,
                            /* indexTypes = */jreq.getRequestedEntryTypes(),
                            /* authors = */jreq.getRequestedAuthors(),
                            /* projects = */jreq.getProjects(),
                            /* fqidFilter = */getRequiredFilter(journalInfo, jreq,
                                    RequiredFilterMode.OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER));
                }

                Debug.explain.println(
                        "TsiDbMetaRequest: all filters compatible, using => ",
                        RequiredFilterMode.NONE);
                return createInstanceForJournalRequestParameters(journalInfo, originalJreq,
                        /* jreq = */jreq,
                        /* indexTypes = */jreq.getRequestedEntryTypes(),
                        /* authors = */jreq.getRequestedAuthors(),
                        /* projects = */jreq.getProjects(),
                        /* fqidFilter = */getRequiredFilter(journalInfo, jreq,
                                RequiredFilterMode.NONE));

            case AUTHORS_COMPATIBLE_ONLY:
                Debug.explain.println(
                        "TsiDbMetaRequest: author filters compatible, type filters not compatible => ",
                        RequiredFilterMode.REQUESTED_INDEX_TYPES);
                // The type filter cannot be executed by the meta lookup, so types are left out of
                // Parameters and enforced by the requested-index-types predicate instead.
                return createInstanceForJournalRequestParameters(journalInfo, originalJreq,
                        /* jreq = */jreq,
                        /* indexTypes = */null,
                        /* authors = */jreq.getRequestedAuthors(),
                        /* projects = */jreq.getProjects(),
                        /* fqidFilter = */getRequiredFilter(journalInfo, jreq,
                                RequiredFilterMode.REQUESTED_INDEX_TYPES));

            case AUTHORS_COMPATIBLE_NO_TYPES:
                Debug.explain.println(
                        "TsiDbMetaRequest: author filters compatible, no type filters => ",
                        RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER);
                // No type names were requested, so the normal synthetic entry type filter supplies
                // the default type restriction.
                return createInstanceForJournalRequestParameters(journalInfo, originalJreq,
                        /* jreq = */jreq,
                        /* indexTypes = */null,
                        /* authors = */jreq.getRequestedAuthors(),
                        /* projects = */jreq.getProjects(),
                        /* fqidFilter = */getRequiredFilter(journalInfo, jreq,
                                RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER));

            // Reached for NO_FILTERS and NO_COMPATIBLE_FILTERS; callers must handle the null.
            default:
                return null;
        }
    }

    /**
     * Handles requests whose search uses index type, author or project matchers: it checks the
     * query shape, strips those matchers from the search, and moves their sets into the request
     * parameters. Returns null when the shape does not fit and a no-results request when any
     * intersection is empty.
     */
    public static final TsiDbEntriesRequest<SimplestEntryResult> createInstanceForModifiedRequest(
            TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        Evaluator testEval = getEvaluatorForMetaQueryShapeTest(jreq);
        if (testEval == null) {
            return null;
        }

        // The shape test works on the evaluator combined with the basic request parameters and
        // reports the project, type and author sets the search requires.
        TsiDbQueryShapeTests.MetaQueryShapeTestResult shapeTestResult = TsiDbQueryShapeTests.testForMetaQueryShapeMatch(testEval);
        Debug.explain.println("TsiDbMetaRequest: ", shapeTestResult.getLogMessage());
        if (!shapeTestResult.isCompatible()) {
            return null;
        }

        final JournalRequest_ originalJreq;
        // The untouched request is kept for the result iterator and for the no-results request,
        // while jreq becomes the rewritten working request.
        originalJreq = jreq;

        // The meta matchers are removed from the search here because the next step expresses their
        // constraints through the request's project, type and author parameters.
        jreq = getJournalRequestWithSimplifiedSearch(jreq, TsiDbMetaRequest::copyEvaluatorWithRemovedMetaMatchers);

        jreq = getJournalRequestForMetaSearchTerms(jreq, shapeTestResult);
        // Null signals that one of the project, type or author intersections was empty, so no
        // entry can match.
        if (jreq == null) {
            return TsiDbNoResultsRequest.createInstance(journalInfo, originalJreq, SimplestEntryResult.class);
        }

        return createInstance(journalInfo, originalJreq, /* jreq = */jreq);
    }

    /**
     * Returns null when there is no evaluator or none of the three meta function types occur;
     * otherwise the search is conjoined with the request's basic parameters so the shape test sees
     * both.
     */
    private static final Evaluator getEvaluatorForMetaQueryShapeTest(JournalRequest_ jreq) {
        Evaluator eval = jreq.evaluator();
        if (eval == null) {
            return null;
        }

        if (!eval.getSearchExpressions().hasAnyFunctions(ImmutableSet.of(FunctionType.INDEX_TYPE, FunctionType.AUTHOR,
                FunctionType.PROJECT))) {
            return null;
        }

        SearchExpression_ basicParamsSearch = SearchExpression_.createInstanceForBasicRequestParameters(jreq);
        // No basic-parameter search exists, so the evaluator is tested alone.
        if (basicParamsSearch == null) {
            return eval;
        }

        return basicParamsSearch.evaluator().getConjunctionWith(eval);
    }

    /*
     * True if any requested type is a reclassification or moderation type, or a
     * type that isn't built in
     */
    private static final boolean containsAnyReclassificationModerationOrCustomTypes(
            Set<String> requestedEntryTypes) {
        // A null or empty set requests nothing special.
        if (CollectionsUtil.isNullOrEmpty(requestedEntryTypes)) {
            return false;
        }

        IndexEntryTypeFactory typesFactory = indexEntryTypeFactory();
        for (String typeName : requestedEntryTypes) {
            // defaultString turns a null name into an empty string, because a switch on a null
            // String throws NullPointerException.
            switch (StringUtils.defaultString(typeName)) {
                case "reclassification":
                case "singlereclassification":
                case "multireclassification":
                case "moderation":
                case "publish":
                case "unpublish":
                case "lock":
                case "unlock":
                case "hide":
                case "show":
                    return true;

                default: {
                    // Any other name is looked up; a name the factory does not know (null type)
                    // does not count, and only known types that are not built in trigger the
                    // special filter.
                    IndexEntryType type = typesFactory.getIndexEntryType(typeName);
                    if (type != null && !typesFactory.isBuiltIn(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The three matcher classes match the three function types that
     * getEvaluatorForMetaQueryShapeTest looks for.
     */
    private static final Evaluator copyEvaluatorWithRemovedMetaMatchers(
            Evaluator eval) {
        return eval.createCopyWithRemovedMatchers(ImmutableSet.of(
                IndexTypeMatchingFunction.class, AuthorMatchingFunction.class,
                ProjectMatchingFunction.class));
    }

    /**
     * Intersects sets in order: a single set is returned as it is, and an empty iterable gives an
     * empty set; for example, {1,2,3}, {2,3,4} and {3,5} give {2,3} and then {3}.
     */
    private static final <T> Set<T> getIntersection(Iterable<? extends Set<T>> sets) {
        Set<T> ret;

        Iterator<? extends Set<T>> iter = sets.iterator();
        if (iter.hasNext()) {
            ret = iter.next();

            // intersect with each remaining set in the iterator
            while (iter.hasNext()) {
                Set<T> other = iter.next();
                // Sets.intersection returns a view, so each step is copied into an ImmutableSet
                // instead of nesting views over views.
                ret = ImmutableSet.copyOf(Sets.intersection(ret, other));
            }
        } else {
            ret = ImmutableSet.of();
        }

        return ret;
    }

    /**
     * For each of projects, index types and authors that the search constrains, intersects the
     * request's own set with every search set; returns null on an empty result and otherwise
     * applies any change through getOrCreateChildRequest.
     */
    private static final JournalRequest_ getJournalRequestForMetaSearchTerms(JournalRequest_ jreq,
            TsiDbQueryShapeTests.MetaQueryShapeTestResult shapeTestResult) {
        Collection<? extends Set<Project_>> searchProjectSets = shapeTestResult.getProjects();
        Collection<? extends Set<IndexEntryType>> searchIndexTypeSets = shapeTestResult.getIndexEntryTypes();
        Collection<? extends Set<User_>> searchAuthorSets = shapeTestResult.getAuthors();

        if (!searchProjectSets.isEmpty()) {
            Set<Project_> requestedProjects = jreq.getProjectsAsSet();

            final Set<Project_> intersectionProjects;
            if (requestedProjects.isEmpty()) {
                // no specific spaces have been requested, so the search's space
                // list is effectively the final result list
                intersectionProjects = getIntersection(searchProjectSets);
            } else {
                // specific spaces were requested; we want the intersection between
                // those and each of the inter-searched spaces
                intersectionProjects = getIntersection(
                        Iterables.concat(ImmutableList.of(requestedProjects), searchProjectSets));
            }

            // For example, a request for projects {A,B} with search sets {B,C} and {C} intersects
            // to {B} and then to the empty set, so null is returned.
            if (intersectionProjects.isEmpty()) {
                // when we see this situation, we know the overall intersection will
                // be an empty set, and we can immediately convey this result via a
                // "no results" request
                Debug.logWarning(Debug.explain,
                        new IllegalArgumentException(
                                "This query will not return any results because there is no intersection/overlap in the requested/search sets of spaces."),
                        "TsiDbMetaRequest");
                return null;
            }

            // The request is rewritten only when the intersection actually differs from what it
            // already asks for.
            if (!requestedProjects.equals(intersectionProjects)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setProjects(intersectionProjects.toArray(new Project[intersectionProjects.size()]));
            }
        }

        if (!searchIndexTypeSets.isEmpty()) {
            // Type intersection is left to the factory, which returns both the resulting types and
            // a possible remainder search expression.
            IndexEntryTypeSetsIntersection intersection = indexEntryTypeFactory()
                    .getEffectiveIntersection(jreq.getRequestedIndexEntryTypes(),
                            searchIndexTypeSets);
            Set<IndexEntryType> intersectionTypes = intersection.getResult();

            if (intersectionTypes.isEmpty()) {
                Debug.logWarning(Debug.explain,
                        new IllegalArgumentException(
                                "This query will not return any results because there is no intersection/overlap in the requested/search sets of index entry types."),
                        "TsiDbMetaRequest");
                return null;
            }

            if (!Objects.equals(jreq.getRequestedIndexEntryTypes(), intersectionTypes)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setRequestedEntryTypes(intersection.getResultAsNames());
            }

            // When the factory reports a remainder (the log calls the overlap ambiguous), it is
            // ANDed into the request's search and the search is switched on, so the evaluator
            // still checks it.
            SearchExpression remainderSearch = intersection.getRemainderSearchExpression(jreq.getContext());
            if (remainderSearch != null) {
                Debug.logInfo(
                        "TsiDbMetaRequest: This query may not return any results because the intersection/overlap in the requested/search sets of index entry types is ambiguous.");
                jreq = jreq.getOrCreateChildRequest();
                jreq.addConjunctionOrSetSearch(remainderSearch);
                jreq.setSearchActive(true);
            }
        }

        if (!searchAuthorSets.isEmpty()) {
            Set<User_> requestedAuthors = jreq.getRequestedAuthorsImpl();

            final Set<User_> intersectionAuthors;
            // A null or empty author set means no authors were requested, so only the search sets
            // are intersected.
            if (CollectionsUtil.isNullOrEmpty(requestedAuthors)) {
                // no specific authors have been requested, so the search's author
                // list is effectively the final result list
                intersectionAuthors = getIntersection(searchAuthorSets);
            } else {
                // specific authors were requested; we want the intersection between
                // those and each of the searched author sets
                intersectionAuthors = getIntersection(
                        Iterables.concat(ImmutableList.of(requestedAuthors), searchAuthorSets));
            }

            if (intersectionAuthors.isEmpty()) {
                // when we see this situation, we know the overall intersection will
                // be an empty set, and we can immediately convey this result via a
                // "no results" request
                Debug.logWarning(Debug.explain,
                        new IllegalArgumentException(
                                "This query will not return any results because there is no intersection/overlap in the requested/search sets of authors."),
                        "TsiDbMetaRequest");
                return null;
            }

            // Objects.equals copes with a null requestedAuthors; the intersection is copied into
            // an ImmutableSet before it is stored.
            if (!Objects.equals(requestedAuthors, intersectionAuthors)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setRequestedAuthors(ImmutableSet.copyOf(intersectionAuthors));
            }
        }

        return jreq;
    }

    /**
     * Always starts from the basic meta-query filter for this journal and request and ANDs on at
     * most one extra predicate chosen by the mode.
     */
    private static final FqidPredicate getRequiredFilter(TsiDbJournalInfo journalInfo,
            JournalRequest_ jreq, RequiredFilterMode filterMode) {
        FqidPredicate basic = TsiDbEntryFilters.getBasicFilterForMetaQuery(journalInfo, jreq);

        switch (filterMode) {
            case OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER:
                // This mode is only chosen after
                // containsAnyReclassificationModerationOrCustomTypes found a requested type, so
                // the requested type set is non-empty here.
                return basic.and(EntryFilters.getUnrequestedSpecialIndexEntryTypeFilter(journalInfo, jreq,
                        ImmutableSet.copyOf(jreq.getRequestedEntryTypes())));

            case REQUESTED_INDEX_TYPES:
                return basic.and(EntryFilters.getRequestedIndexTypesFilter(journalInfo, jreq));

            case NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER:
                return basic.and(EntryFilters.getNormalTypeFilter(journalInfo, jreq));

            default:
                return basic;
        }
    }

    /**
     * Turns request-level collections into the arrays and id set of Parameters, adjusts the
     * request for the next chunk, then builds the entry mapping and a tight date range from the
     * adjusted request.
     */
    private static final TsiDbMetaRequest createInstanceForJournalRequestParameters(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, JournalRequest_ jreq, Collection<String> indexTypes,
            Collection<User> authors, Project[] projects, FqidPredicate fqidFilter) {
        // drop duplicates while keeping the requested order
        if (indexTypes != null) {
            indexTypes = new LinkedHashSet<>(indexTypes);
        }

        // Project ids are collected into a set, so duplicates collapse and the array order is not
        // kept.
        Set<Integer> projectIds = Arrays.stream(projects).map(Project::getId).collect(Collectors.toSet());

        final int[] authorIds;
        // A null or empty author collection becomes a null authorIds array rather than an empty
        // one.
        if (CollectionsUtil.isNullOrEmpty(authors)) {
            authorIds = null;
        } else {
            // Non-set collections are de-duplicated in order, so for example authors [A, B, A]
            // become ids for A then B.
            if (!(authors instanceof Set)) {
                authors = new LinkedHashSet<>(authors);
            }

            int sz = authors.size();
            authorIds = new int[sz];
            int i = 0;
            for (User user : authors) {
                authorIds[i++] = user.getId();
            }
        }

        // Adjusted before the mapping and date range are built, so both reflect the request
        // actually used for this chunk.
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbMetaRequest");

        EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
        // The tight date range depends on the mapping and the fqid filter, which is why it is
        // built only after both exist.
        daterange dateRange = createTightDateRange(jreq, mapping,
                fqidFilter);
        Debug.explain.println("TsiDbMetaRequest: using tightest date range ", dateRange.toSdkString());

        Parameters params = new Parameters(indexTypes == null ? null
                : indexTypes.toArray(new String[indexTypes.size()]), projectIds, authorIds);
        // The chunk size comes from the requested result count (see
        // getMaxPerMetaRequestChunkMain), and the sort order follows the request's SDK sort order.
        return new TsiDbMetaRequest(journalInfo, originalJreq, jreq, fqidFilter, mapping, dateRange,
                TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), params,
                getMaxPerMetaRequestChunkMain(jreq.getMaxResults()));
    }

    /**
     * Builds a lookup for search evaluation: always descending, basic filter only, and
     * Integer.MAX_VALUE as the chunk size. jreq stays null until a project or date change forces a
     * copy of the original request.
     */
    public static final TsiDbMetaRequest createInstanceForSearchLookup(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, Set<IndexEntryType> indexTypes,
            Set<TsiDbProject> projects, Set<TsiDbUser> authors,
            DateRange coveredDateRange) {
        JournalRequest_ jreq = null;

        final String[] indexTypeNames;
        // A null type set gives null names, so no type restriction goes into Parameters.
        if (indexTypes == null) {
            indexTypeNames = null;
        } else {
            indexTypeNames = new String[indexTypes.size()];
            int i = 0;
            for (IndexEntryType type : indexTypes) {
                indexTypeNames[i++] = type.getName();
            }
        }

        final Set<Integer> projectIds;
        // With no project set, every project in the context's access list is used, and a request
        // limited to some projects is copied with its projects cleared to match.
        if (projects == null) {
            projectIds = Arrays.stream(originalJreq.ctx.projectSet().getAccess()).map(Project::getId)
                    .collect(Collectors.toSet());

            if (!originalJreq.includesAllProjects()) {
                jreq = (JournalRequest_) originalJreq.copy();
                jreq.setProjects(null);
            }
        } else {
            // An empty project set returns null before anything else is built.
            if (projects.isEmpty()) {
                // an empty set of spaces can't match anything
                return null;
            }

            TractionSecurityManager_ security = originalJreq.ctx.security();
            // Only projects that pass checkAccessQ contribute ids, while the copied request
            // receives the full given project set.
            projectIds = projects.stream().filter(security::checkAccessQ).map(Project::getId).collect(Collectors.toSet());

            // The request is copied only when its own project set differs from the given one.
            if (!originalJreq.getProjectsAsSet().equals(projects)) {
                jreq = (JournalRequest_) originalJreq.copy();
                jreq.setProjects(projects.toArray(new Project[projects.size()]));
            }
        }

        final int[] authorIds;
        if (authors == null) {
            authorIds = null;
        } else {
            authorIds = new int[authors.size()];
            int i = 0;
            for (TsiDbUser author : authors) {
                authorIds[i++] = author.getId();
            }
        }

        // A covered date range that differs from the focus range replaces it, creating the copy
        // now if no earlier step made one.
        if (coveredDateRange != null && !coveredDateRange.equals(originalJreq.getFocusRange())) {
            Debug.explain.println("TsiDbMetaRequest: query for search using covered date range ", coveredDateRange);
            if (jreq == null) {
                jreq = (JournalRequest_) originalJreq.copy();
            }
            jreq.setFocusRange(coveredDateRange);
        }

        // Nothing changed the request, so the original is used directly as the working request.
        if (jreq == null) {
            jreq = originalJreq;
        }

        FqidPredicate fqidFilter = getRequiredFilter(journalInfo, jreq, RequiredFilterMode.NONE);

        EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
        daterange dateRange = createTightDateRange(jreq, mapping,
                fqidFilter);
        Debug.explain.println("TsiDbMetaRequest: query for search using tighest date range ", dateRange);

        return new TsiDbMetaRequest(journalInfo, originalJreq, jreq, fqidFilter, mapping, dateRange,
                TsiDbEntriesRequest.SortOrder.DESCENDING, new Parameters(indexTypeNames, projectIds, authorIds),
                Integer.MAX_VALUE);
    }

    /**
     * Scales the chunk to the requested result count: 0 or less gives 10000, 40 gives 40 * 25 =
     * 1000, and 500 gives 12500, which is clipped to 10000.
     */
    private static final int getMaxPerMetaRequestChunkMain(int requestedMax) {
        if (requestedMax <= 0) {
            return MAX_RESULTS_PER_CHUNK_MAIN;
        } else {
            return Math.min(requestedMax * RESULTS_PER_REQUESTED_RESULT, MAX_RESULTS_PER_CHUNK_MAIN);
        }
    }

    /**
     * The three overloads chain: the request's type names resolve to types, and those types decide
     * the mode.
     */
    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(
            JournalRequest_ jreq) {
        return getQueryHandlingModeForIndexEntryTypeFilter(jreq.getRequestedEntryTypes());
    }

    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(
            Collection<String> typeNames) {
        if (typeNames == null) {
            // no index entry types were requested
            return QueryHandlingMode.NO_OP;
        }

        // Names are resolved through the configured index entry type factory before the type-level
        // checks run.
        return getQueryHandlingModeForIndexEntryTypeFilter(indexEntryTypeFactory().getIndexEntryTypes(typeNames));
    }

    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(
            Set<IndexEntryType> types) {
        if (types == null) {
            // no index entry types were requested
            return QueryHandlingMode.NO_OP;
        }

        if (types.isEmpty()) {
            // an empty set of types matches nothing
            return QueryHandlingMode.EMPTY;
        }

        // any type without a queryable filter has to be handled by a predicate
        IndexEntryTypeFactory_ indexEntryTypeFactory = indexEntryTypeFactory();
        // A single type without a queryable filter forces PREDICATE for the whole set; EXECUTABLE
        // needs every type to have one.
        for (IndexEntryType indexType : types) {
            if (indexEntryTypeFactory.getQueryableFilterType(indexType) == IndexEntryTypeFactory_.QueryableFilterType.NONE) {
                return QueryHandlingMode.PREDICATE;
            }
        }

        return QueryHandlingMode.EXECUTABLE;
    }

    /**
     * A meta_request bound to this request's date range copy, ordering flags, moderation
     * parameters and the given chunk size; the 0 argument is passed as it stands.
     */
    private final class BasicFilteringMetaRequest extends meta_request {
        private BasicFilteringMetaRequest(int useMaxResultsPerMetaRequestChunk) {
            // getDateRange hands each meta_request its own copy instead of sharing this.dateRange.
            super(TsiDbMetaRequest.this.getDateRange(), TsiDbMetaRequest.this.getMetaRequestFlags(),
                    0, useMaxResultsPerMetaRequestChunk, TsiDbMetaRequest.this.jreq.getRequestModerationParameters());
        }

        @Override
        public final boolean isWanted(long fqid) {
            // The fqid predicate runs only on fqids the base meta_request already accepts.
            if (super.isWanted(fqid)) {
                return TsiDbMetaRequest.this.fqidFilter.test(fqid);
            }
            return false;
        }
    }

    /**
     * Shares one MetaRequestResultSetIterator across iterator() calls; each call resets it to the
     * first chunk, whose fetched results are reused, while later chunks are created again by
     * nextChunk.
     */
    private final class RawMetaResultsIterable implements Iterable<SimplestEntryResult> {
        private final MetaRequestResultSetIterator fqidIterators;

        private RawMetaResultsIterable() {
            this.fqidIterators = new MetaRequestResultSetIterator();
        }

        @Override
        public final Iterator<SimplestEntryResult> iterator() {
            // Each fqid is wrapped lazily as it is pulled from the concatenated chunks.
            return Iterators.transform(fqidIterator(), SimplestEntryResult::createInstance);
        }

        private final Iterator<Long> fqidIterator() {
            this.fqidIterators.reset();
            // Iterators.concat flattens the per-chunk iterators, so a chunk is fetched only when
            // the previous one is used up.
            return Iterators.concat(this.fqidIterators);
        }

        /**
         * Returns -1 when the whole result does not fit in the first chunk.
         */
        private final int getKnownSize() {
            return this.fqidIterators.getKnownSize();
        }

        private final DateRange getKnownCoveredDateRange() {
            return this.fqidIterators.getKnownCoveredDateRange();
        }
    }

    /**
     * One page of candidate fqids from a single meta_request; results stays null until makeReady
     * runs the query.
     */
    private final class Chunk {
        private final meta_request metaReq;
        private List<Long> results = null;
        private boolean moreChunks;

        private Chunk() {
            // The first chunk starts from a fresh meta request with no seek position.
            this(createMetaRequest());
        }

        private Chunk(meta_request metaReq) {
            this.metaReq = metaReq;
        }

        public final List<Long> results() {
            makeReady();
            return this.results;
        }

        /**
         * Returns null once the meta request reports no more results; otherwise the next chunk
         * gets a new meta request that seeks from this chunk's last fqid, and -1 is passed as it
         * stands.
         */
        public final Chunk nextChunk() {
            makeReady();
            if (!this.metaReq.hasMoreResults()) {
                Debug.explain.println("TsiDbMetaRequest: no more results to retrieve");
                return null;
            }

            meta_request nextMetaReq = TsiDbMetaRequest.this.createMetaRequest();

            // The last fqid in this chunk's sort order is where the next chunk continues, as the
            // debug message states.
            long lastResultFqid = this.results.get(this.results.size() - 1);
            nextMetaReq.setSeekFqid(lastResultFqid, -1);
            Debug.explain.println("TsiDbMetaRequest: next chunk of results would start after last result FQID = ",
                    lastResultFqid);

            return new Chunk(nextMetaReq);
        }

        /**
         * Forces this chunk's query to run, because hasMoreResults is only meaningful after the
         * fetch.
         */
        public final boolean isLastChunk() {
            makeReady();
            if (this.metaReq.hasMoreResults()) {
                return false;
            }
            return true;
        }

        public final int size() {
            makeReady();
            return this.results.size();
        }

        /**
         * Runs the query at most once, because the non-null results field marks the chunk as
         * fetched; an empty fetch stores a shared immutable empty list.
         */
        private final void makeReady() {
            if (this.results != null) {
                return;
            }

            List<Long> results = TsiDbMetaRequest.this.getNextResultsList(this.metaReq);
            if (results.isEmpty()) {
                Debug.explain.println("TsiDbMetaRequest: ", this.metaReq, " => empty chunk of candidate results ");
                this.results = Collections.emptyList();
                this.moreChunks = false;
                return;
            }

            Debug.explain.println("TsiDbMetaRequest: ", this.metaReq, " => ", results.size(),
                    " candidate results");
            this.results = results;
            this.moreChunks = this.metaReq.hasMoreResults();
        }
    }

    /**
     * Iterates chunk by chunk: hasNext is true while a next Chunk object exists, even when that
     * chunk later fetches an empty list, so an empty trailing iterator can occur.
     */
    private final class MetaRequestResultSetIterator
            implements Iterator<Iterator<Long>> {
        private final Chunk firstChunk;
        private Chunk nextChunk;

        private MetaRequestResultSetIterator() {
            this.firstChunk = new Chunk();
            reset();
        }

        @Override
        public final boolean hasNext() {
            if (nextChunk == null) {
                return false;
            }
            return true;
        }

        @Override
        public final Iterator<Long> next() {
            if (nextChunk == null) {
                throw new NoSuchElementException();
            }

            List<Long> chunkResults = this.nextChunk.results();
            // Advances before returning; nextChunk returns null at the end, which makes hasNext
            // false.
            this.nextChunk = this.nextChunk.nextChunk();
            return chunkResults.iterator();
        }

        public final void reset() {
            this.nextChunk = this.firstChunk;
        }

        /**
         * Fetches the first chunk; for example, 1200 matches with a 2500-row chunk give 1200,
         * while a result spanning more chunks gives -1.
         */
        public final int getKnownSize() {
            if (this.firstChunk.isLastChunk()) {
                return this.firstChunk.size();
            }
            return -1;
        }

        /**
         * isLastChunk has already run makeReady, so the first chunk's results are filled before
         * they are read directly.
         */
        public final DateRange getKnownCoveredDateRange() {
            if (this.firstChunk.isLastChunk()) {
                return TsiDbEntryIterators.createCoveredDateRange(this.firstChunk.results,
                        TsiDbMetaRequest.this.sortOrder.shouldUseDescendingIfSortingChronologically());
            }
            return null;
        }
    }

    /**
     * Fixed at construction and passed to every findEntries call this request makes.
     */
    private final Parameters params;
    /**
     * Row limit for each getResults chunk; getSearchResults uses its own constant instead.
     */
    private final int maxResultsPerMetaRequestChunk;

    private TsiDbMetaRequest(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq,
            JournalRequest_ jreq, FqidPredicate fqidFilter,
            EntryMapping mapping, daterange dateRange,
            TsiDbEntriesRequest.SortOrder sortOrder, Parameters params, int maxResultsPerMetaRequestChunk) {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder);

        this.params = params;
        this.maxResultsPerMetaRequestChunk = maxResultsPerMetaRequestChunk;
    }

    @Override
    public final String toString() {
        // Shows the meta parameters and the date range; it also appears in status details, search
        // result labels and exception messages.
        return "Meta:{" + this.params + " " + this.dateRange.toSdkString() + "}";
    }

    /**
     * Building the size bound fetches the first chunk immediately, while the covered date range is
     * computed only when the supplier is called.
     */
    @Override
    public final EntryResultIterator<SimplestEntryResult> getResults() {
        RawMetaResultsIterable rawResults = new RawMetaResultsIterable();
        return new SimpleEntryResultIterator<>(rawResults, this.jreq,
                this.jreq.getFocusRange(), getSdkSortOrder(),
                this.jreq.getMinResults(),
                getResultsUpperSizeBound(rawResults),
                getCoveredDateRangeSupplier(rawResults));
    }

    /**
     * Runs one meta request of at most 2500 rows into a HashSet, so order is dropped, with the
     * search meter and no status details; returns null when more rows remain so the caller cannot
     * use a partial set.
     */
    @Override
    public final RawResultSet getSearchResults() {
        Set<Long> results = new HashSet<>();
        meta_request metaReq = createMetaRequest(MAX_RESULTS_PER_CHUNK_SEARCH);
        getNextResults(metaReq, results, TsiDbMeters.querySearchMeta, false);
        if (metaReq.hasMoreResults()) {
            return null;
        }
        return new RawResultSet(results, toString());
    }

    // 2 = reverse chronological, 1 = chronological
    private final int getSdkSortOrder() {
        // Same sort decision as getMetaRequestFlags, expressed as the SDK order value.
        if (this.sortOrder.shouldUseDescendingIfSortingChronologically()) {
            return 2;
        }
        return 1;
    }

    /**
     * Uses the exact size when the first chunk holds every result, and otherwise the mapping's
     * estimate for the date range.
     */
    private final int getResultsUpperSizeBound(RawMetaResultsIterable rawResults) {
        // prefer any definite results size if available
        int rawResultsUpperSizeBound = rawResults.getKnownSize();
        if (rawResultsUpperSizeBound < 0) {
            return this.mapping.getResultsUpperSizeBound(this.dateRange);
        }
        return rawResultsUpperSizeBound;
    }

    /**
     * Deferred so that nothing beyond the first chunk has to be read unless a covered range is
     * asked for; falls back to the chron request's estimate from mapping and date range.
     */
    private final Supplier<DateRange> getCoveredDateRangeSupplier(RawMetaResultsIterable rawResults) {
        return () -> {
            DateRange definitelyKnown = rawResults.getKnownCoveredDateRange();
            if (definitelyKnown == null) {
                return TsiDbChronRequest.getCoveredDateRange(this.mapping, this.dateRange);
            }
            return definitelyKnown;
        };
    }

    private final meta_request createMetaRequest() {
        return createMetaRequest(this.maxResultsPerMetaRequestChunk);
    }

    private final meta_request createMetaRequest(int useMaxResultsPerMetaRequestChunk) {
        return new BasicFilteringMetaRequest(useMaxResultsPerMetaRequestChunk);
    }

    /**
     * Each meta_request receives its own copy of the date range.
     */
    private final daterange getDateRange() {
        return this.dateRange.getCopy();
    }

    // meta request ordering flags: 2 = reverse chronological, 1 = chronological
    private final int getMetaRequestFlags() {
        if (this.sortOrder.shouldUseDescendingIfSortingChronologically()) {
            return 2;
        }

        return 1;
    }

    /**
     * Main-query variant: uses the main meta meter and publishes status details while the lookup
     * runs.
     */
    private final List<Long> getNextResultsList(meta_request metaReq) {
        List<Long> results = new ArrayList<>();
        getNextResults(metaReq, results, TsiDbMeters.queryMainMeta, true);
        return results;
    }

    /**
     * Times the lookup against the given meter and the filtered-entries counter, and lets
     * findEntries fill the collection through the given meta_request.
     */
    private final void getNextResults(meta_request metaReq, Collection<Long> results,
            Meter useMeter, boolean setStatusDetails) {
        Timer timer = MultiTimer.forMeterAndStatsCounter(useMeter, Stats.getFilteredEntries);

        if (setStatusDetails) {
            // Status details are added before the timer starts and removed in the finally block,
            // so an exception cannot leave them on the thread.
            ThreadLocalData.addStatusDetails(this);
        }

        timer.start();
        try {
            tsiDb.Meta.findEntries(this.params.indexTypes, this.params.authorIds,
                    this.params.projectIds, results, metaReq);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, with this request's description in
            // the message.
            throw new TractionRuntimeException("Unexpected exception retrieving meta-filtered results (" + this + ")",
                    e);
        } finally {
            timer.stop();
            if (setStatusDetails) {
                ThreadLocalData.removeStatusDetails();
            }
        }
    }
}
