/*
 * Answers journal entry requests with the TSIdb meta lookup, which restricts entries by index type
 * codes, author user IDs and project IDs, and applies whatever the lookup can't express through an
 * fqid predicate. Static factories first classify a request, either through getMetaFilterMode or
 * through a query-shape test of its search evaluator. They then narrow the requested projects,
 * types and authors against the search terms and pick a RequiredFilterMode. getResults wraps a
 * RawMetaResultsIterable whose MetaRequestResultSetIterator walks lazily fetched Chunk objects,
 * each seeking past the last fqid of the chunk before it, until the lookup is exhausted or the
 * total result budget is spent. getSearchResults instead runs one bounded chunk and returns null
 * if the lookup had more.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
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

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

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
 * Answers a journal request with a TSIdb 'meta' query, which takes as input a
 * list of index entry type codes, a list of user IDs and a set of project IDs.
 * The candidate fqids it returns are further filtered with an
 * {@link FqidPredicate}, and are fetched in chunks.
 */
public final class TsiDbMetaRequest
extends AbstractTsiDbEntriesRequest<SimplestEntryResult> {

    /** How result maximums in the SDK request map to result maximums for the Meta
     * match (which itself supplies a candidate pool that can get further filtered). */
    private static final int RESULTS_PER_REQUESTED_RESULT = 25;

    /**
     * Upper limit on chunk size for getResults; getMaxPerMetaRequestChunkMain never returns more
     * than this.
     */
    private static final int MAX_RESULTS_PER_CHUNK_MAIN = 10000;

    /**
     * Size of the single chunk run by getSearchResults; if the lookup still has results after this
     * many, getSearchResults gives up and returns null.
     */
    private static final int MAX_RESULTS_PER_CHUNK_SEARCH = 2500;

    /**
     * How much of a request's filtering the meta lookup can do itself, as decided by
     * getMetaFilterMode; the private createInstance returns null for NO_FILTERS and
     * NO_COMPATIBLE_FILTERS, so only the three middle values produce a request.
     */
    private static enum MetaFilterMode {
        NO_FILTERS
        ,FULLY_COMPATIBLE
        ,AUTHORS_COMPATIBLE_ONLY
        ,AUTHORS_COMPATIBLE_NO_TYPES
        ,NO_COMPATIBLE_FILTERS
    }

    /**
     * Selects which extra predicate getRequiredFilter ANDs onto the basic fqid filter; NONE adds
     * nothing.
     */
    private static enum RequiredFilterMode {
        OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER
        ,NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER
        ,REQUESTED_INDEX_TYPES
        ,NONE
    }

    /**
     * Decides from the handling mode of the requested index entry types and the presence of an
     * author filter. Examples: all types queryable gives FULLY_COMPATIBLE whether or not authors
     * are set; a PREDICATE type filter with authors gives AUTHORS_COMPATIBLE_ONLY, without authors
     * NO_COMPATIBLE_FILTERS; a NO_OP type filter with authors gives AUTHORS_COMPATIBLE_NO_TYPES.
     */
    private static final MetaFilterMode getMetaFilterMode(final JournalRequest_ jreq) {
        if (jreq.hasIndexEntryTypeFilter()) {
            switch (getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
            case EXECUTABLE:
                return MetaFilterMode.FULLY_COMPATIBLE;
            // NO_OP leaves the switch and reaches the author check below, so it is treated as if
            // there were no type filter at all.
            case NO_OP:
                // Fall through to author, no filter check
                break;
            case EMPTY:
            case PREDICATE:
            default:
                /* If the index entry type filter can't be executed by the Meta query itself,
                 * only the author matching is supported there. */
                if (jreq.hasAuthorFilter()) {
                    return MetaFilterMode.AUTHORS_COMPATIBLE_ONLY;
                }
                return MetaFilterMode.NO_COMPATIBLE_FILTERS;
            }
        }
        if (jreq.hasAuthorFilter()) {
            return MetaFilterMode.AUTHORS_COMPATIBLE_NO_TYPES;
        }
        return MetaFilterMode.NO_FILTERS;
    }

    /**
     * Arguments passed as they are to tsiDb.Meta.findEntries. The factories set indexTypes to null
     * when the requested types are left to the fqid predicate, and authorIds to null when no
     * authors are requested.
     */
    private static final class Parameters {
        /** Index entry type codes */
        public final String[] indexTypes;
        /** User IDs */
        public final int[] authorIds;
        /** Project IDs */
        public final Set<Integer> projectIds;

        private Parameters(final String[] indexTypes, final Set<Integer> projectIds, final int[] authorIds) {
            this.indexTypes = indexTypes;
            this.authorIds = authorIds;
            this.projectIds = projectIds;
        }

        @Override
        public final String toString() {
            // ArrayUtils.toString and Objects.toString print "(none)" for null members; the text
            // appears in TsiDbMetaRequest.toString, which labels log lines, exceptions and search
            // result sets.
            return "{"+ArrayUtils.toString(indexTypes, "(none)")
                   +";"+Objects.toString(projectIds, "(none)")
                   +";"+ArrayUtils.toString(authorIds, "(none)")
                   +"}";
        }
    }

    /**
     * Looks the configured factory up on every call instead of keeping it in a field.
     */
    private static final IndexEntryTypeFactory_ indexEntryTypeFactory() {
        return ConfigurationManager.getIndexEntryTypes();
    }

    /**
     * Uses the same request as both original and working request. Returns null when the meta
     * lookup can apply none of the request's filters, so callers need another strategy in that
     * case.
     */
    public static final TsiDbMetaRequest createInstance(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq) {
        return TsiDbMetaRequest.<TsiDbMetaRequest>createInstance(journalInfo, jreq, jreq);
    }

    /**
     * originalJreq is what the base class and results are tied to, while jreq may be a narrowed
     * child request whose types, authors and projects feed the lookup parameters.
     */
    private static final TsiDbMetaRequest createInstance(final TsiDbJournalInfo journalInfo,
                                                         final JournalRequest_ originalJreq,
                                                         final JournalRequest_ jreq) {
        final MetaFilterMode metaFilterMode = getMetaFilterMode(jreq);
        Debug.explain.println("TsiDbMetaRequest: meta filter mode = ",metaFilterMode);
        switch (metaFilterMode) {
        case FULLY_COMPATIBLE:
            // All requested types are queryable here, but special types still need the predicate
            // that drops unrequested special index entry types; other requests pass through with
            // the basic filter alone.
            if (containsAnyReclassificationModerationOrCustomTypes(jreq.getRequestedIndexEntryTypes())) {
                /* Reclassification, moderation and custom types need the filter that
                 * omits unrequested special index entry types. */
                Debug.explain.println("TsiDbMetaRequest: all filters compatible, but requests either reclassification types, moderation types, or custom types; using => ",RequiredFilterMode.OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER);
                return TsiDbMetaRequest.<TsiDbMetaRequest>createInstanceForJournalRequestParameters
                       (journalInfo, originalJreq, jreq, jreq.getRequestedIndexEntryTypeNames(), jreq.getRequestedAuthors(), jreq.getProjects(),
                        getRequiredFilter(journalInfo, jreq, RequiredFilterMode.OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER));
            }
            Debug.explain.println("TsiDbMetaRequest: all filters compatible, using => ",RequiredFilterMode.NONE);
            return TsiDbMetaRequest.<TsiDbMetaRequest>createInstanceForJournalRequestParameters
                   (journalInfo, originalJreq, jreq, jreq.getRequestedIndexEntryTypeNames(), jreq.getRequestedAuthors(), jreq.getProjects(),
                    getRequiredFilter(journalInfo, jreq, RequiredFilterMode.NONE));
        // Type codes are passed as null so the lookup restricts only authors and projects; the
        // requested types are then enforced entirely by the REQUESTED_INDEX_TYPES predicate.
        case AUTHORS_COMPATIBLE_ONLY:
            Debug.explain.println("TsiDbMetaRequest: author filters compatible, type filters not compatible => ",RequiredFilterMode.REQUESTED_INDEX_TYPES);
            return TsiDbMetaRequest.<TsiDbMetaRequest>createInstanceForJournalRequestParameters
                   (journalInfo, originalJreq, jreq, null, jreq.getRequestedAuthors(), jreq.getProjects(),
                    getRequiredFilter(journalInfo, jreq, RequiredFilterMode.REQUESTED_INDEX_TYPES));
        // No types were requested, so the lookup gets no type codes and the predicate adds the
        // normal type filter from EntryFilters.
        case AUTHORS_COMPATIBLE_NO_TYPES:
            Debug.explain.println("TsiDbMetaRequest: author filters compatible, no type filters => ",RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER);
            return TsiDbMetaRequest.<TsiDbMetaRequest>createInstanceForJournalRequestParameters
                   (journalInfo, originalJreq, jreq, null, jreq.getRequestedAuthors(), jreq.getProjects(),
                    getRequiredFilter(journalInfo, jreq, RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER));
        // Returning null tells the caller this request type can't serve the request.
        case NO_COMPATIBLE_FILTERS:
        case NO_FILTERS:
        default:
            return null;
        }
    }

    /**
     * Handles requests whose search uses index type, author or project functions. It returns null
     * when the search shape doesn't fit, a no-results request when the shape test or the narrowing
     * proves no entry can match, and otherwise a meta request whose parameters carry the search
     * restrictions.
     */
    public static final TsiDbEntriesRequest<SimplestEntryResult> createInstanceForModifiedRequest(
            final TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {

        final Evaluator testEval = getEvaluatorForMetaQueryShapeTest(jreq);
        if (testEval == null) {
            return null;
        }

        // The test runs on the conjunction of request parameters and search, so its project, type
        // and author sets reflect both.
        final TsiDbQueryShapeTests.MetaQueryShapeTestResult shapeTestResult = TsiDbQueryShapeTests.testForMetaQueryShapeMatch(testEval);
        Debug.explain.println("TsiDbMetaRequest: ",shapeTestResult.getLogMessage());

        if (!shapeTestResult.isPossible()) {
            // Requests deemed impossible get no-op immediately.
            return TsiDbNoResultsRequest.createInstance(journalInfo, jreq, SimplestEntryResult.class);
        }
        if (!shapeTestResult.isCompatible()) {
            // Shape is incompatible with this query
            return null;
        }

        // Kept because the narrowing steps below may replace jreq with a child request, and
        // results must still be tied to the caller's request.
        final JournalRequest_ originalJreq = jreq;

        // With an active unified search the matchers stay in the evaluator; only without one are
        // they removed, since the parameters computed below then apply them instead.
        if (!jreq.hasActiveUnifiedSearch(Entry.class)) {
            // No search is active, so drop the index type, author and project matchers
            // from the evaluator; those terms are applied as request parameters below.
            jreq = getJournalRequestWithSimplifiedSearch(jreq,
                   (eval) -> TsiDbMetaRequest.copyEvaluatorWithMinimalMetaMatchers(shapeTestResult, eval));
        }

        // Returns null when any of projects, types or authors has an empty overlap between request
        // and search.
        jreq = getJournalRequestForMetaSearchTerms(jreq, shapeTestResult);
        if (jreq==null) {
            // Requests deemed impossible get no-op immediately.
            return TsiDbNoResultsRequest.createInstance(journalInfo, originalJreq, SimplestEntryResult.class);
        }

        // Goes through the same mode selection as plain requests, now on the narrowed request.
        return TsiDbMetaRequest.<TsiDbMetaRequest>createInstance(journalInfo, originalJreq, jreq);
    }

    /**
     * Returns null when there is no evaluator or it uses none of the three meta-related functions,
     * which makes createInstanceForModifiedRequest return null as well.
     */
    private static final Evaluator getEvaluatorForMetaQueryShapeTest(final JournalRequest_ jreq) {
        final Evaluator eval = jreq.evaluator();
        if (eval==null) {
            return null;
        }
        if (!eval.getSearchExpressions().hasAnyFunctions(ImmutableSet.of(FunctionType.INDEX_TYPE,
                                                                         FunctionType.AUTHOR,
                                                                         FunctionType.PROJECT))) {
            return null;
        }
        final SearchExpression_ basicParamsSearch = SearchExpression_.createInstanceForBasicRequestParameters(jreq);
        // Without a search for the basic request parameters, the request's own evaluator is tested
        // alone; otherwise the two are conjoined.
        if (basicParamsSearch==null) {
            return eval;
        }
        return basicParamsSearch.evaluator().getConjunctionWith(eval);
    }

    /**
     * Null or empty sets give false; otherwise returns true at the first type that is
     * reclassification, moderation or custom.
     */
    private static final boolean containsAnyReclassificationModerationOrCustomTypes(
            final Set<IndexEntryType> requestedEntryTypes) {
        if (CollectionsUtil.isNullOrEmpty(requestedEntryTypes)) {
            return false;
        }
        final IndexEntryTypeFactory typesFactory = indexEntryTypeFactory();
        for (IndexEntryType type : requestedEntryTypes) {
            if (isReclassificationModerationOrCustomType(typesFactory,type)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isReclassificationModerationOrCustomType(final IndexEntryTypeFactory typesFactory,
                                                                          final IndexEntryType type) {
        // Uses a pattern switch on the name: a null name is false, the listed reclassification and
        // moderation names are true, and any other name is true only when the factory says the
        // type isn't built in. For example "publish" gives true, while a built-in type not listed
        // gives false.
        return switch (type.getName()) {
            case null -> false;
            // Reclassification types
            case "reclassification", "singlereclassification", "multireclassification",
                    // Moderation types
                    "moderation", "publish", "unpublish",
                        "lock", "unlock", "hide", "show" -> true;
            default -> !typesFactory.isBuiltIn(type);
        };
    }

    /**
     * Removes index type, author and project matchers, whose terms are carried by the request
     * parameters that getJournalRequestForMetaSearchTerms sets.
     */
    private static final Evaluator copyEvaluatorWithMinimalMetaMatchers(final TsiDbQueryShapeTests.MetaQueryShapeTestResult testResult,
                                                                        final Evaluator eval) {
        return eval.createCopyWithRemovedMatchers(ImmutableSet.of(IndexTypeMatchingFunction.class,
                                                                  AuthorMatchingFunction.class,
                                                                  ProjectMatchingFunction.class));
    }

    /**
     * Narrows each of projects, index types and authors by intersecting the request's set with the
     * set found in the search. A dimension with no search restriction is left alone, an empty
     * intersection ends with null, and a changed set is written to a child request so the caller's
     * request stays as given.
     */
    private static final JournalRequest_ getJournalRequestForMetaSearchTerms(JournalRequest_ jreq,
                                                                             final TsiDbQueryShapeTests.MetaQueryShapeTestResult shapeTestResult) {
        final Set<Project_> searchProjectSet = shapeTestResult.getProjects();
        final Set<IndexEntryType> searchIndexTypeSet = shapeTestResult.getIndexEntryTypes();
        final Set<User_> searchAuthorSets = shapeTestResult.getAuthors();
        /* Returns null when the request can't return any results. */
        if (!searchProjectSet.isEmpty()) { // Search comes with specific Project restrictions?
            final Set<? extends Project> requestedProjects = jreq.getProjects();
            // Sets.intersection is a live view, so it is copied into an ImmutableSet before being
            // compared and stored.
            Set<? extends Project> intersectionProjects = Sets.intersection(requestedProjects, searchProjectSet);
            if (intersectionProjects.isEmpty()) {
                // No overlap, so no results are possible
                Debug.logWarning(Debug.explain, new IllegalArgumentException("This query will not return any results because there is no intersection/overlap in the requested/search sets of spaces."), "TsiDbMetaRequest");
                return null;
            }
            intersectionProjects = ImmutableSet.copyOf(intersectionProjects);
            // A child request is created only when the intersection differs; if the search only
            // repeats the requested projects, jreq stays as it was.
            if (!requestedProjects.equals(intersectionProjects)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setProjects(intersectionProjects);
            }
        }
        if (!searchIndexTypeSet.isEmpty()) { // Search comes with specific Index Entry Type restrictions?
            // The type factory computes the effective intersection, which can leave a remainder
            // search when the overlap can't be expressed as a plain set of types.
            final IndexEntryTypeSetsIntersection intersection = indexEntryTypeFactory().getEffectiveIntersection(jreq.getRequestedIndexEntryTypes(), ImmutableList.of(searchIndexTypeSet));
            final Set<IndexEntryType> intersectionTypes = intersection.getResult();
            /* If zero index entry types remain after reconciling with the request,
             * no results are possible. */
            if (intersectionTypes.isEmpty()) {
                Debug.logWarning(Debug.explain, new IllegalArgumentException("This query will not return any results because there is no intersection/overlap in the requested/search sets of index entry types."), "TsiDbMetaRequest");
                return null;
            }
            // Only a changed type set is written back, as type names.
            if (!Objects.equals(jreq.getRequestedIndexEntryTypes(),intersectionTypes)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setRequestedIndexEntryTypeNames(intersection.getResultAsNames());
            }
            // The remainder is ANDed into the child request's search and the search is marked
            // active, so the type restrictions it holds still get evaluated.
            final SearchExpression remainderSearch = intersection.getRemainderSearchExpression(jreq.getContext());
            if (remainderSearch!=null) {
                // The intersection couldn't be resolved to types alone, so the remainder
                // is added as a search term.
                Debug.logInfo("TsiDbMetaRequest: This query may not return any results because the intersection/overlap in the requested/search sets of index entry types is ambiguous.");
                // jreq may still be the caller's request here if the type names were unchanged, so
                // the remainder search is added to a child request.
                jreq = jreq.getOrCreateChildRequest();
                jreq.addConjunctionOrSetSearch(remainderSearch);
                jreq.setSearchActive(true);
            }
        }
        if (!searchAuthorSets.isEmpty()) { // Search comes with specific User ID restrictions?
            final Set<User_> requestedAuthors = jreq.getRequestedAuthorsImpl();
            Set<User_> intersectionAuthors;
            // No requested authors means the search's authors are used directly. Example:
            // requested {A, B} and search {B, C} give {B}; requested none and search {C} give {C};
            // requested {A} and search {C} end with null.
            if (CollectionsUtil.isNullOrEmpty(requestedAuthors)) {
                intersectionAuthors = searchAuthorSets;
            } else {
                intersectionAuthors = Sets.intersection(requestedAuthors, searchAuthorSets);
                if (intersectionAuthors.isEmpty()) {
                    // No overlap, so no results are possible
                    Debug.logWarning(Debug.explain, new IllegalArgumentException("This query will not return any results because there is no intersection/overlap in the requested/search sets of authors."), "TsiDbMetaRequest");
                    return null;
                }
                intersectionAuthors = ImmutableSet.copyOf(intersectionAuthors);
            }
            // An empty requested set never equals a non-empty search set, so that case always
            // writes the search authors to a child request.
            if (!Objects.equals(requestedAuthors,intersectionAuthors)) {
                jreq = jreq.getOrCreateChildRequest();
                jreq.setRequestedAuthors(ImmutableSet.copyOf(intersectionAuthors));
            }
        }
        return jreq;
    }

    /**
     * Always starts from the basic meta-query filter and ANDs at most one mode-specific filter;
     * NONE and any unlisted mode return the basic filter alone.
     */
    private static final FqidPredicate getRequiredFilter(final TsiDbJournalInfo journalInfo,
                                                         final JournalRequest_ jreq,
                                                         final RequiredFilterMode filterMode) {

        final FqidPredicate basic = TsiDbEntryFilters.getBasicFilterForMetaQuery(journalInfo, jreq);
        return switch (filterMode) {
            case OMIT_UNREQUESTED_SPECIAL_INDEX_ENTRY_TYPE_FILTER -> {
                // Passes an immutable copy of the requested type names so the filter knows which
                // special types were requested.
                yield basic.and(EntryFilters.getUnrequestedSpecialIndexEntryTypeFilter(journalInfo, jreq, ImmutableSet.copyOf(jreq.getRequestedIndexEntryTypeNames())));
            }
            case NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER -> {
                yield basic.and(EntryFilters.getNormalTypeFilter(journalInfo, jreq));
            }
            case REQUESTED_INDEX_TYPES -> {
                yield basic.and(EntryFilters.getRequestedIndexTypesFilter(journalInfo, jreq));
            }
            default -> {
                yield basic;
            }
        };
    }

    /**
     * Turns the collections into lookup parameters. Type names are deduplicated in their order,
     * null or empty authors become null, authors that are not already a Set are deduplicated
     * before the id array is sized, and projects must be non-null because they are streamed
     * directly.
     */
    private static final TsiDbMetaRequest createInstanceForJournalRequestParameters(
            final TsiDbJournalInfo journalInfo, final JournalRequest_ originalJreq, final JournalRequest_ jreq,
            Collection<String> indexTypes, Collection<? extends User> authors, final Collection<? extends Project> projects,
            final FqidPredicate fqidFilter) {
        if (indexTypes != null) {
            indexTypes = new LinkedHashSet<>(indexTypes);
        }
        final Set<Integer> projectIds = projects.stream().mapToInt(Project::getId).boxed().collect(Collectors.toSet());
        final int[] authorIds;
        if (CollectionsUtil.isNullOrEmpty(authors)) {
            authorIds = null;
        } else {
            if (!(authors instanceof Set)) {
                authors = new LinkedHashSet<>(authors);
            }
            final int sz = authors.size();
            authorIds = new int[sz];
            int i = 0;
            for (User user : authors) {
                authorIds[i++] = user.getId();
            }
        }

        // Chunk-adjusted request is used for the mapping, date range, sort order and limits, while
        // originalJreq is still the one handed to the base class.
        final JournalRequest_ nextChunkJreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbMetaRequest");
        final EntryMapping mapping = EntryMapping.createDefaultInstance(nextChunkJreq);
        // Date range is derived from the mapping and the fqid filter and is what every
        // meta_request of this instance starts from.
        final daterange dateRange = createTightDateRange(nextChunkJreq, mapping, fqidFilter);
        Debug.explain.println("TsiDbMetaRequest: using tightest date range ",dateRange.toSdkString());
        final Parameters params = new Parameters(indexTypes==null?null:indexTypes.toArray(new String[indexTypes.size()]),
                                                 projectIds, authorIds);

        // Total limit comes from the request, and the chunk size from
        // getMaxPerMetaRequestChunkMain applied to its max results.
        return new TsiDbMetaRequest(journalInfo, originalJreq, nextChunkJreq, fqidFilter, mapping, dateRange,
                                    TsiDbEntriesRequest.SortOrder.forSdkSortOrder(nextChunkJreq), TsiDbEntriesRequest.getTotalMaxUpperBound(nextChunkJreq),
                                    params, getMaxPerMetaRequestChunkMain(nextChunkJreq.getMaxResults()));
    }

    /**
     * Builds a request for search from explicit sets instead of request filters. It always sorts
     * descending and uses Integer.MAX_VALUE for both the total and the chunk size, uses the basic
     * filter only, and returns null for an empty project set.
     */
    public static final TsiDbMetaRequest createInstanceForSearchLookup(final TsiDbJournalInfo journalInfo,
                                                                      final JournalRequest_ originalJreq,
                                                                      final Set<IndexEntryType> indexTypes,
                                                                      final Set<TsiDbProject> projects,
                                                                      final Set<TsiDbUser> authors,
                                                                      final DateRange coveredDateRange) {

        // Copy-on-write: originalJreq is copied only the first time a project or date change needs
        // it, and used unchanged otherwise.
        JournalRequest_ jreq = null; // only set if the original request has to be copied
        final String[] indexTypeNames;
        if (indexTypes == null) {
            indexTypeNames = null;
        } else {
            indexTypeNames = new String[indexTypes.size()];
            int i = 0;
            for (final IndexEntryType type : indexTypes) {
                indexTypeNames[i++] = type.getName();
            }
        }
        final Set<Integer> projectIds;
        if (projects == null) {
            /* SPECIAL CASE: NULL set of projects == all accessible projects. */
            projectIds = originalJreq.ctx.projectSet().getAccess()
                                      .stream().mapToInt(Project::getId).boxed()
                                      .collect(Collectors.toSet());
            // Lookup ids cover every accessible project, so a request limited to some projects is
            // copied and its project restriction cleared to match.
            if (!originalJreq.includesAllProjects()) {
                jreq = (JournalRequest_)originalJreq.copy();
                jreq.setProjects(null);
            }
        } else if (projects.isEmpty()) {
            /* SPECIAL CASE: EMPTY set of projects == NO PROJECTS === NO RESULTS. */
            return null;
        } else {
            // Only the accessible ones of the requested projects are queried
            final TractionSecurityManager_ security = originalJreq.ctx.security();
            // Projects the context's security manager rejects are dropped from the ids, so the id
            // set can be empty even though projects was not.
            projectIds = projects.stream()
                                 .filter(security::checkAccessQ)
                                 .map(Project::getId)
                                 .collect(Collectors.toSet());
            // Request copy gets the given projects, including inaccessible ones, while the lookup
            // ids keep only the accessible ones.
            if (!originalJreq.getProjects().equals(projects)) {
                jreq = (JournalRequest_)originalJreq.copy();
                jreq.setProjects(projects);
            }
        }
        /* Author user IDs */
        final int[] authorIds;
        // Null authors stay null, so the lookup gets no author restriction.
        if (authors == null) {
            authorIds = null;
        } else {
            authorIds = new int[authors.size()];
            int i = 0;
            for (final TsiDbUser author : authors) {
                authorIds[i++] = author.getId();
            }
        }
        // A covered date range equal to the current focus range needs no copy; a different one
        // becomes the focus range of the copy.
        if (coveredDateRange != null && !coveredDateRange.equals(originalJreq.getFocusRange())) {
            Debug.explain.println("TsiDbMetaRequest: query for search using covered date range ",coveredDateRange);
            if (jreq == null) {
                jreq = (JournalRequest_)originalJreq.copy();
            }
            jreq.setFocusRange(coveredDateRange);
        }
        if (jreq == null) {
            jreq = originalJreq;
        }

        // Filter and date range are built from the possibly copied request so they reflect the
        // changed projects and focus range.
        final FqidPredicate fqidFilter = getRequiredFilter(journalInfo, jreq, RequiredFilterMode.NONE);
        final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
        final daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);
        Debug.explain.println("TsiDbMetaRequest: query for search using tighest date range ",dateRange);
        return new TsiDbMetaRequest(journalInfo, originalJreq, jreq, fqidFilter, mapping,
                                    dateRange, TsiDbEntriesRequest.SortOrder.DESCENDING,
                                    Integer.MAX_VALUE, new Parameters(indexTypeNames, projectIds, authorIds),
                                    Integer.MAX_VALUE);
    }

    /**
     * Scales the requested maximum by 25, capped at 10000. Example: 10 requested gives min(250,
     * 10000) = 250; 500 requested gives 12500, capped to 10000; 0 or negative gives 10000.
     */
    private static final int getMaxPerMetaRequestChunkMain(final int requestedMax) {
        if (requestedMax <= 0) {
            return MAX_RESULTS_PER_CHUNK_MAIN;
        }
        return Math.min(requestedMax * RESULTS_PER_REQUESTED_RESULT, MAX_RESULTS_PER_CHUNK_MAIN);
    }

    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(final JournalRequest_ jreq) {
        return getQueryHandlingModeForIndexEntryTypeFilter(jreq.getRequestedIndexEntryTypes());
    }

    /**
     * Null means the request has no type filter. Other collections are copied into a LinkedHashSet
     * so the Set overload is chosen at compile time.
     */
    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(final Collection<IndexEntryType> types) {
        if (types == null) {
            return QueryHandlingMode.NO_OP;
        }
        return getQueryHandlingModeForIndexEntryTypeFilter(new LinkedHashSet<>(types));
    }

    /**
     * Empty set gives EMPTY; any single type whose queryable filter type is NONE makes the whole
     * set PREDICATE; only a set where every type is queryable gives EXECUTABLE.
     */
    public static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(final Set<IndexEntryType> types) {
        if (types == null) {
            return QueryHandlingMode.NO_OP;
        }
        if (types.isEmpty()) {
            return QueryHandlingMode.EMPTY;
        }
        final IndexEntryTypeFactory_ indexEntryTypeFactory = indexEntryTypeFactory();
        for (IndexEntryType indexType : types) {
            if (indexEntryTypeFactory.getQueryableFilterType(indexType) == IndexEntryTypeFactory_.QueryableFilterType.NONE) {
                return QueryHandlingMode.PREDICATE;
            }
        }
        return QueryHandlingMode.EXECUTABLE;
    }

    /**
     * Meta request that also drops fqids rejected by the request's fqid filter.
     */
    private final class BasicFilteringMetaRequest extends meta_request {

        /**
         * Each meta_request is built from the outer request's date range copy, sort flags and
         * moderation parameters, with the chunk size passed by the caller.
         */
        private BasicFilteringMetaRequest(final int useMaxResultsPerMetaRequestChunk) {
            super(TsiDbMetaRequest.this.getDateRange(), TsiDbMetaRequest.this.getMetaRequestFlags(), 0, useMaxResultsPerMetaRequestChunk,
                  TsiDbMetaRequest.this.jreq.getRequestModerationParameters());
        }

        @Override
        public final boolean isWanted(final long fqid) {
            // The fqid filter runs only on fqids the base lookup already accepts, and only fqids
            // passing both are wanted.
            if (super.isWanted(fqid)) {
                return TsiDbMetaRequest.this.fqidFilter.test(fqid);
            }
            return false;
        }
    }

    /**
     * Re-iterable view of the meta results; each new iterator starts again
     * from the first chunk.
     */
    private final class RawMetaResultsIterable
    implements Iterable<SimplestEntryResult> {

        /** Subsequent invocations will re-use the same set of chunk and iterator objects */
        private final MetaRequestResultSetIterator fqidIterators = new MetaRequestResultSetIterator();

        /**
         * Only getResults creates instances, one per call, so each result iterator gets its own
         * chunk chain.
         */
        private RawMetaResultsIterable() {
        }

        @Override
        @Nonnull
        public final Iterator<SimplestEntryResult> iterator() {
            // Guava's transform is lazy, so chunks are fetched only as the returned iterator
            // advances.
            return Iterators.transform(fqidIterator(), SimplestEntryResult::createInstance);
        }

        /**
         * reset rewinds to the first chunk, whose cached results are reused; later chunks are
         * created anew by MetaRequestResultSetIterator.next and run their lookup again.
         */
        private final Iterator<Long> fqidIterator() {
            // Restart from the first chunk
            this.fqidIterators.reset();
            return Iterators.concat(this.fqidIterators);
        }

        /**
         * Gives the exact count only when the first chunk is also the last; otherwise -1. Calling
         * this fetches the first chunk.
         */
        private final int getKnownSize() {
            return this.fqidIterators.getKnownSize();
        }

        private final DateRange getKnownCoveredDateRange() {
            return this.fqidIterators.getKnownCoveredDateRange();
        }
    }

    /**
     * One lazily fetched chunk of candidate fqids.
     */
    private final class Chunk {

        /**
         * Each chunk owns its meta_request; results stays null until makeReady fills it, which
         * marks the chunk as fetched.
         */
        private final meta_request metaReq;
        private List<Long> results = null;
        private boolean moreChunks;

        /**
         * Default chunk uses the instance's full chunk size and no seek position.
         */
        private Chunk() {
            this(createMetaRequest());
        }

        private Chunk(final meta_request metaReq) {
            this.metaReq = metaReq;
        }

        public final List<Long> results() {
            makeReady();
            return results;
        }

        /**
         * Returns null when the lookup has no more results or when the remaining budget noMoreThan
         * is zero or less; otherwise the next chunk is sized to the smaller of the chunk size and
         * the budget.
         */
        public final Chunk createNext(final int noMoreThan) {
            makeReady();
            if (!metaReq.hasMoreResults()) {
                Debug.explain.println("TsiDbMetaRequest: no more results to retrieve");
                return null;
            }
            final meta_request nextMetaReq = createMetaRequestForNextChunk(noMoreThan);
            if (nextMetaReq == null) {
                return null;
            }
            final long lastResultFqid = results.getLast().longValue();
            // Seeking past the last fqid of this chunk makes the next lookup continue where this
            // one stopped instead of returning the same fqids again.
            nextMetaReq.setSeekFqid(lastResultFqid, -1);
            Debug.explain.println("TsiDbMetaRequest: next chunk of results would start after last result FQID = ",Long.valueOf(lastResultFqid));
            return new Chunk(nextMetaReq);
        }

        /**
         * Forces the fetch, then reports whether the lookup was exhausted by it.
         */
        public final boolean isLastChunk() {
            makeReady();
            if (metaReq.hasMoreResults()) {
                return false;
            }
            return true;
        }

        public final int size() {
            makeReady();
            return results.size();
        }

        /**
         * Runs the lookup at most once per chunk; an empty result is stored as
         * Collections.emptyList.
         */
        private final void makeReady() {
            if (this.results != null) {
                return;
            }
            final List<Long> results = getNextResultsList(metaReq);
            if (results.isEmpty()) {
                Debug.explain.println("TsiDbMetaRequest: ", metaReq, " => empty chunk of candidate results ");
                this.results = Collections.emptyList();
                this.moreChunks = false;
            } else {
                Debug.explain.println("TsiDbMetaRequest: ", metaReq, " => ", Integer.valueOf(results.size()), " candidate results");
                this.results = results;
                this.moreChunks = metaReq.hasMoreResults();
            }
        }
    }

    /**
     * Iterates over the chunks of the meta query, one iterator per chunk, until
     * no more results remain or the total result limit is reached.
     */
    private final class MetaRequestResultSetIterator
    implements Iterator<Iterator<Long>> {

        /**
         * First chunk is built once and kept across resets, so its fetched results are reused;
         * nextChunk moves along the chain.
         */
        private final Chunk firstChunk = new Chunk();
        private Chunk nextChunk;
        private int remainingAllowedResults;

        /**
         * reset sets the start state here; the first chunk isn't fetched until something asks for
         * its results.
         */
        private MetaRequestResultSetIterator() {
            reset();
        }

        @Override
        public final boolean hasNext() {
            if (nextChunk==null) {
                return false;
            }
            return true;
        }

        @Override
        public final Iterator<Long> next() {
            if (nextChunk==null) {
                throw new NoSuchElementException();
            }
            final List<Long> chunkResults = nextChunk.results();
            this.remainingAllowedResults -= chunkResults.size();
            // New chunk is only created here; its lookup runs when its results are first
            // requested.
            this.nextChunk = this.nextChunk.createNext(this.remainingAllowedResults); // null if we should stop
            return chunkResults.iterator();
        }

        /**
         * Restores the full budget and the first chunk, so each iteration sees the same total
         * limit.
         */
        public final void reset() {
            this.nextChunk = this.firstChunk;
            this.remainingAllowedResults = totalMaxResults;
        }

        public final int getKnownSize() {
            if (this.firstChunk.isLastChunk()) {
                return this.firstChunk.size();
            }
            return -1;
        }

        /**
         * Exact covered range is known only when the first chunk holds all results; it is computed
         * from those fqids in the sort direction.
         */
        public final DateRange getKnownCoveredDateRange() {
            if (this.firstChunk.isLastChunk()) {
                return TsiDbEntryIterators.createCoveredDateRange(firstChunk.results, sortOrder.shouldUseDescendingIfSortingChronologically());
            }
            return null;
        }
    }

    /**
     * Lookup arguments shared by every chunk of this request.
     */
    private final Parameters params;
    /**
     * Chunk size used for the first chunk and as the cap for later ones.
     */
    private final int maxResultsPerMetaRequestChunk;

    /**
     * Only the static factories call this constructor; the base class takes the common request
     * state, while params and chunk size are specific to meta lookups.
     */
    private TsiDbMetaRequest(final TsiDbJournalInfo journalInfo,
                             final JournalRequest_ originalJreq,
                             final JournalRequest_ jreq,
                             final FqidPredicate fqidFilter,
                             final EntryMapping mapping,
                             final daterange dateRange,
                             final TsiDbEntriesRequest.SortOrder sortOrder,
                             final int totalMaxResults,
                             final Parameters params,
                             final int maxResultsPerMetaRequestChunk) {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
        this.params = params;
        this.maxResultsPerMetaRequestChunk = maxResultsPerMetaRequestChunk;
    }

    @Override
    public final String toString() {
        // Combines the lookup arguments and date range; the text labels log lines, exceptions and
        // search result sets.
        return "Meta:{" + this.params+ " " + this.dateRange.toSdkString() +"}";
    }

    @Override
    public final EntryResultIterator<SimplestEntryResult> getResults() {
        final RawMetaResultsIterable rawResults = new RawMetaResultsIterable();
        return new SimpleEntryResultIterator<>(rawResults, jreq, jreq.getFocusRange(), getSdkSortOrder(),
                                               jreq.getMinResults(), getResultsUpperSizeBound(rawResults),
                                               getCoveredDateRangeSupplier(rawResults));
    }

    /**
     * Runs a single meta query chunk for search; returns null if the meta query
     * wasn't exhausted by it.
     */
    @Override
    public final RawResultSet getSearchResults() {
        // HashSet merges duplicate fqids, and the set collects exactly what the single chunk
        // returns.
        final Set<Long> results = new HashSet<>();
        final meta_request metaReq = createMetaRequest(MAX_RESULTS_PER_CHUNK_SEARCH);
        // Search lookups are metered separately and don't set thread status details.
        getNextResults(metaReq, results, TsiDbMeters.querySearchMeta, false);
        // Lookup not exhausted after MAX_RESULTS_PER_CHUNK_SEARCH candidates means the result set
        // would be partial, so null is returned instead.
        if (metaReq.hasMoreResults()) {
            return null;
        }
        return new RawResultSet(results, this.toString());
    }

    private final int getSdkSortOrder() {
        // 2 = descending, 1 = ascending
        if (this.sortOrder.shouldUseDescendingIfSortingChronologically()) {
            return 2;
        }
        return 1;
    }

    /**
     * When the first chunk is the last, its count is exact; otherwise the mapping estimates a
     * bound for the date range.
     */
    private final int getResultsUpperSizeBound(final RawMetaResultsIterable rawResults) {
        final int rawResultsUpperSizeBound = rawResults.getKnownSize();
        if (rawResultsUpperSizeBound < 0) { // no size bound
            // Don't know exactly how many results in the filtered set
            return this.mapping.getResultsUpperSizeBound(this.dateRange);
        }
        return rawResultsUpperSizeBound;
    }

    /**
     * Supplier is lazy; when invoked it may fetch the first chunk, and falls back to the
     * mapping-based range when more chunks exist.
     */
    private final Supplier<DateRange> getCoveredDateRangeSupplier(final RawMetaResultsIterable rawResults) {
        return () -> {
            final DateRange definitelyKnown = rawResults.getKnownCoveredDateRange();
            if (definitelyKnown == null) {
                return TsiDbChronRequest.getCoveredDateRange(TsiDbMetaRequest.this.mapping, TsiDbMetaRequest.this.dateRange);
            }
            return definitelyKnown;
        };
    }

    private final meta_request createMetaRequest() {
        return createMetaRequest(this.maxResultsPerMetaRequestChunk);
    }

    /**
     * Example: chunk size 250 and budget 100 give a request for 100; a budget of 0 or less gives
     * null, which ends the chunk chain.
     */
    private final meta_request createMetaRequestForNextChunk(int noMoreThan) {
        if (noMoreThan > 0) {
            return createMetaRequest(Math.min(this.maxResultsPerMetaRequestChunk, noMoreThan));
        }
        return null;
    }

    private final meta_request createMetaRequest(final int useMaxResultsPerMetaRequestChunk) {
        return new BasicFilteringMetaRequest(useMaxResultsPerMetaRequestChunk);
    }

    /**
     * Each meta_request receives its own range from getCopy instead of sharing dateRange.
     */
    private final daterange getDateRange() {
        return dateRange.getCopy();
    }

    /**
     * Meta lookup takes the same values as the SDK sort order, chosen from the chronological sort
     * direction.
     */
    private final int getMetaRequestFlags() {
        // 2 = descending, 1 = ascending
        if (this.sortOrder.shouldUseDescendingIfSortingChronologically()) {
            return 2;
        }
        return 1;
    }

    /**
     * Main-result lookups are metered separately from search lookups and set thread status
     * details.
     */
    private final List<Long> getNextResultsList(final meta_request metaReq) {
        final List<Long> results = new ArrayList<>();
        getNextResults(metaReq, results, TsiDbMeters.queryMainMeta, true);
        return results;
    }

    /**
     * Times the lookup against the given meter and the filtered-entries counter. When requested,
     * status details are added before the lookup and removed in finally, so a failing lookup
     * doesn't leave them behind. An IOException is wrapped in TractionRuntimeException with this
     * request's description.
     */
    private final void getNextResults(final meta_request metaReq, final Collection<Long> results,
                                      final Meter useMeter, final boolean setStatusDetails) {
        final Timer timer = MultiTimer.forMeterAndStatsCounter(useMeter, Stats.getFilteredEntries);
        if (setStatusDetails) {
            ThreadLocalData.addStatusDetails(this);
        }
        try (Resource runningTimer = timer.start()) {
            // Lookup adds its fqids to results and keeps its position in metaReq, which
            // hasMoreResults and the next chunk's seek rely on.
            tsiDb.Meta.findEntries(this.params.indexTypes, this.params.authorIds, this.params.projectIds, results, metaReq);
        } catch (IOException e) {
            throw new TractionRuntimeException("Unexpected exception retrieving meta-filtered results (" + this + ")", e);
        } finally {
            if (setStatusDetails) {
                ThreadLocalData.removeStatusDetails();
            }
        }
    }
}
