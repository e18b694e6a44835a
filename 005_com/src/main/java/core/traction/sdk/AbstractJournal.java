/*
 * Implements the shared, final part of the Journal interface on top of a JournalInfo, and leaves
 * single-entry loading, entry queries, project activity, merged label usage and previews to
 * subclasses through abstract or overridable hooks. Most public lookups first check their
 * arguments, then start a Stats timer, cast the request to JournalRequest_ and call the matching
 * hook. Entry, page-name, page-name-operation and attachment results then pass through a wrapping
 * pipeline chosen by sets of StandardIteratorWrapperOption: filter, sort, an optional minimum
 * limit, a skip to an offset or past a previous chunk's last result, a cap, and for entries a
 * request timeout. Comment threads are flattened by collecting replies recursively, then sorted
 * newest first and numbered. Static helpers filter label names by the caller's permissions and
 * report whether results found through those labels still need a read-permission check.
 */
package core.traction.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.DynamicEntrySet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.UnavailableFeatureException;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CapAttachmentIterator;
import com.bralatix.sdk.iter.CapEntryIterator;
import com.bralatix.sdk.iter.CollectionAttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.CollectionUserIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.MinLimitingEntryIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.RequestTimeoutEntryIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.EntrySort;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UserSort;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.search.AttachmentType;
import com.bralatix.search.EntryType;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.list.ListOrderRequestTask;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.iter.CapPageNameIterator;
import core.traction.sdk.iter.CapPageNameOperationIterator;
import core.traction.sdk.iter.GlobalLabelUsageIterator_;
import core.traction.sdk.iter.RelativeLabelUsageIterator;
import core.traction.sdk.iter.SkipToStartEntryIterator;
import core.traction.sdk.iter.SkipToStartPageNameIterator;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;
import core.traction.sdk.util.PageNameOperationSort;
import core.traction.sdk.util.PageNameSort;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.report.BasicTabularProjectsReport;
import core.traction.sdk.util.report.BasicTabularUsersReport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public abstract class AbstractJournal<J extends JournalInfo<J>> implements Journal {

    /**
     * Returns a function that loads the exact entry for an ID through the journal of the request's
     * context, which is not necessarily this instance. An authentication or journal failure is
     * logged as a warning and becomes a null result. Callers mapping many IDs through it must
     * therefore expect null elements rather than an exception.
     */
    public static Function<TractionId, Entry> getExactReferenceToEntryConverter(CJournalRequest jrequest) {
        return (id) -> {
            try {
                return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
            } 
            catch (AuthenticationException | JournalException e) {
                Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + id);
                return null;
            }
        };
    }
    
    /**
     * Used by the JournalRequest_ overload of wrapEntryIterator. Unlike the set built inside the
     * CJournalRequest overload, it also drops entries whose wasErased is true. wrapEntryIterator
     * sorts whenever DO_NOT_SORT is absent, so listing APPLY_SORT_ORDER here is not what turns
     * sorting on.
     */
    public static final Set<StandardIteratorWrapperOption> DEFAULT_ENTRY_ITERATOR_WRAP_OPTIONS =
            ImmutableSet.of(
                    
                    StandardIteratorWrapperOption.SEARCH_FILTER, 
                    
                    StandardIteratorWrapperOption.ERASED_FILTER,
                    
                    StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                    
                    StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
                    
                    StandardIteratorWrapperOption.APPLY_SORT_ORDER);
    
    /**
     * Same as the default set except that ERASED_FILTER is missing, so this step does not remove
     * entries that report wasErased from an entry's history. Read permission for history comes
     * from the permission-check filter that getRawHistory adds before this wrapping.
     */
    private static final Set<StandardIteratorWrapperOption> HISTORY_ENTRY_ITERATOR_WRAP_OPTIONS =
            ImmutableSet.of(
                    
                    StandardIteratorWrapperOption.SEARCH_FILTER, 
                    
                    StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                    
                    StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
                    
                    StandardIteratorWrapperOption.APPLY_SORT_ORDER);
    
    /**
     * Flattened threads get the meta filter (the requested authors and index types) and the
     * visibility-check filter on top of the search and erased filters. APPLY_SORT_ORDER is not
     * listed, but wrapEntryIterator still applies EntrySort because DO_NOT_SORT is absent.
     */
    private static final Set<StandardIteratorWrapperOption> THREAD_ENTRY_ITERATOR_WRAP_OPTIONS =
            ImmutableSet.of(
                    
                    StandardIteratorWrapperOption.META_FILTER, 
                    
                    StandardIteratorWrapperOption.SEARCH_FILTER, 
                    
                    StandardIteratorWrapperOption.ERASED_FILTER, 
                    
                    StandardIteratorWrapperOption.READ_PERMISSION_FILTER,
                    
                    StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                    
                    StandardIteratorWrapperOption.SKIP_TO_START_OFFSET);
    
    /**
     * Sub-threads share the thread set object itself, so an entry filtered out of a thread is
     * filtered out of its sub-threads in the same way.
     */
    private static final Set<StandardIteratorWrapperOption> SUB_THREAD_ENTRY_ITERATOR_WRAP_OPTIONS =
            THREAD_ENTRY_ITERATOR_WRAP_OPTIONS;
    
    /**
     * Page names get no entry-style filters, only sorting, skipping and capping. This set is used
     * by the two-argument wrapPageNameIterator.
     */
    private static final Set<StandardIteratorWrapperOption> PAGE_NAME_ITERATOR_WRAP_OPTIONS =
            ImmutableSet.of(
                    
                    StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                    
                    StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
                    
                    StandardIteratorWrapperOption.APPLY_SORT_ORDER);
    
    /**
     * Page-name operations use the same three options. The two-argument
     * wrapPageNameOperationIterator passes this set with a default sorting of 2.
     */
    private static final Set<StandardIteratorWrapperOption> PAGE_NAME_OPERATION_ITERATOR_WRAP_OPTIONS =
            ImmutableSet.of(
                    
                    StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                    
                    StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
                    
                    StandardIteratorWrapperOption.APPLY_SORT_ORDER);
    
    /**
     * Shared by every journal and thread. It is volatile so that a value written by
     * initMaxSmallResultSetUpperSizeBound is seen by readers on other threads. It holds 250 until
     * that initializer runs.
     */
    private static volatile int maxSmallResultSetUpperSizeBound = 250;
    
    public static final void initMaxSmallResultSetUpperSizeBound() {
        // Reads the server property and clamps it into the range 10 to 10000 before the single
        // write to the volatile field, so readers never see an out-of-range value. For example, a
        // configured 5 becomes 10, 50000 becomes 10000, and 300 stays 300.
        int newMaxSmallResultSetUpperSizeBound = 
                SimpleProperties.loadInt(
                        ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), 
                        "max_small_result_set_upper_size_bound");
        maxSmallResultSetUpperSizeBound = 
                Math.min(
                        Math.max(
                                newMaxSmallResultSetUpperSizeBound, 
                                10
                        ), 
                        10000
                );
    }
    
    public static final int getMaxSmallResultSetUpperSizeBound() {
        return maxSmallResultSetUpperSizeBound;
    }
    
    /**
     * Result type of getFilteredLabelNamesForLabeledEntriesQuery. It holds the labels the user may
     * see, plus a flag telling the caller that entries found through those labels must still be
     * checked for read permission.
     */
    public static final class FilteredLabelNamesForLabeledEntriesQuery<L extends LabelName_> extends FilteredLabelNames<L> {
        
        private final boolean requirePermissionFilter;

        public FilteredLabelNamesForLabeledEntriesQuery(Set<L> labelNames, boolean requirePermissionFilter) {
            super(labelNames);
            this.requirePermissionFilter = requirePermissionFilter;
        }
        
        @Override
        public String toString() {
            // The suffix is appended only when the flag is set, so log output shows whether a
            // permission-filtered query was needed.
            String str = super.toString();
            if (this.requirePermissionFilter) {
                return str + " (permission filter required)";
            }
            else {
                return str;
            }
        }
        
        /**
         * Does the user requesting matching entries possibly NOT have read access to 
         * a matching entry because of the label(s) requested? 
         */
        public final boolean checkReadPermissionOfLabeledEntryIteratorResults() {
            return this.requirePermissionFilter;
        }
    }
    
    /**
     * Holds an insertion-ordered set of labels that the static factories have already filtered for
     * the current user. Its constructor is private, so only code inside AbstractJournal, including
     * the nested subclass, can build one.
     */
    protected static class FilteredLabelNames<L extends LabelName_> {
        
        private final Set<L> labelNames;

        private FilteredLabelNames(Set<L> labelNames) {
            this.labelNames = labelNames;
        }
        
        @Override
        public String toString() {
            return this.labelNames.toString();
        }
        
        public final Set<L> getLabelNames() {
            // Returns a Guava immutable copy, so callers cannot change the stored set. The copy
            // keeps the iteration order of the LinkedHashSet that the factories build.
            return ImmutableSet.copyOf(this.labelNames);
        }
        
        public final boolean isEmpty() {
            return this.labelNames.isEmpty();
        }
    }
    
    /**
     * Adapts a collection of IDs into entries. Each call to iterator() streams the IDs again and
     * applies creator to each one, so entries are rebuilt on every pass and creator may run more
     * than once for the same ID.
     */
    protected static final class TractionId2EntryIterable<E extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> implements Iterable<E> {

        private final Collection<? extends TractionId> ids;
        private final Function<? super TractionId, E> creator;

        public TractionId2EntryIterable(Collection<? extends TractionId> ids, Function<? super TractionId, E> creator) {
            this.ids = ids;
            this.creator = creator;
        }

        @Override
        @Nonnull
        public final Iterator<E> iterator() {
            return this.ids.stream().map(this.creator).iterator();
        }
    }
    
    /**
     * Search-engine query parameters for listing attachments. It sends a match-everything query,
     * limits results to the attachment document types, takes the project, statuses and date range
     * from the journal request, and takes sorting from the file request.
     */
    private static final class AttachmentsSearchQueryParameters extends SearchQuery.AbstractParameters {
        
        private final CJournalRequest jrequest;
        private final FileRequest<Attachment> fileRequest;

        private AttachmentsSearchQueryParameters(CJournalRequest jrequest, FileRequest<Attachment> fileRequest) {
            this.jrequest = jrequest;
            this.fileRequest = fileRequest;
        }

        @Override
        public final String getQuery() {
            return "*:*";
        }
        
        @Override
        public final String getQueryType() {
            return "s";
        }

        @Override
        public final String getSortBy() {
            // A missing file request falls back to newest-created first. Both modification-date
            // orders map to the creation-date keys, so MODIFICATION_DATE_ASCENDING yields
            // "+creationdate". Any order not listed returns null, so no sort key is sent.
            FileRequest.SortOrder sortOrder;
            if (this.fileRequest == null) {
                sortOrder = FileRequest.SortOrder.CREATION_DATE_DESCENDING;
            }
            else {
                sortOrder = this.fileRequest.getSortOrder();
            }
            String s;
            switch (sortOrder) {
                case NAME_ALPHABETICAL_DESCENDING: 
                    s = "-filename"; 
                    break;
                case NAME_ALPHABETICAL_ASCENDING: 
                    s = "+filename"; 
                    break;
                case MODIFICATION_DATE_ASCENDING: 
                case CREATION_DATE_ASCENDING: 
                    s = "+creationdate"; 
                    break;
                case MODIFICATION_DATE_DESCENDING:    
                case CREATION_DATE_DESCENDING: 
                    s = "-creationdate";
                    break;
                default: s = null; break;
            }
            return s;
        }
        
        @Override
        public final String getProj() {
            return SearchQuery.getProjForRequest(this.jrequest);
        }
        
        @Override
        public final String getStatuses() {
            return SearchQuery.getStatusesStringForRequest(this.jrequest);
        }
        
        @Override
        public final String getTypes() {
            return AttachmentType.getSearchQueryTypesString();
        }
        
        @Override
        public final QueryDateRangeUtil.QueryDateRange getDateRange() {
            return QueryDateRangeUtil.getQueryDateRangeForRequest(this.jrequest);
        }
    }
    
    /**
     * Shared precondition for ID-based lookups. A null ID or request throws NullPointerException,
     * and for the ID the message names its kind, for example "entry ID". An ID whose isValid
     * returns false throws MessageException.
     */
    protected static final void checkValidTractionIdX(TractionId entryId, CJournalRequest jrequest, String idTypeName) {
        Objects.requireNonNull(entryId, idTypeName + " ID");
        Objects.requireNonNull(jrequest, "journal request");
        if (!entryId.isValid()) {
            throw new MessageException("The requested " + idTypeName + " ID was not valid.");
        }
    }
    
    /**
     * Resolves the label that stands for an entry, which getTypedEntries uses to find items bound
     * to that entry. It returns null, with an info log, in three cases: the user cannot read the
     * entry, the FQID of the original version is out of range, or the entry's label is still new.
     * The metadata lookup always goes through getOriginal's FQID, not the version passed in.
     */
    private static final LabelName getEntryLabelName(TractionId entryLabelId, JournalRequest_ jreq) {
        // Only query for the label of an entry the user can read.
        if (!jreq.ctx.getSecurityManager().checkReadQ(entryLabelId)) {
            Debug.logInfo(Debug.sdk, "Can't query for invisible entry's label (" + entryLabelId + ")");
            return null;
        }
        TractionId originalEntryId = entryLabelId.getOriginal();
        EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo;
        try {
            entryInfo = Engine.meta.getEntryInfo(originalEntryId.getFqid(), true);
        }
        catch (EntryOutOfRangeException e) {
            Debug.logInfo(Debug.sdk, e, "Can't query for non-existent entry's label (" + entryLabelId + ")");
            return null;
        }
        LabelName entryLabelName = entryInfo.getEntryLabelName();
        if (entryLabelName.isNew()) {
            Debug.logInfo(Debug.sdk, "Can't query for entry label because it doesn't exist (" + entryLabelId + ")");
            return null;
        }
        return entryLabelName;
    }
    
    /**
     * Restricts a child request, rather than jreq itself, to a single index entry type, and
     * returns that child. For example, getTasks passes "task" and gets a request limited to task
     * entries. The parameter is reassigned, so the caller's reference is not affected.
     */
    private static final JournalRequest_ getTypedEntriesChildRequest(JournalRequest_ jreq, String indexEntryType) {
        jreq = jreq.createChildRequest();
        SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(jreq, ImmutableSet.of(indexEntryType));
        return jreq;
    }
    
    /**
     * The document type is derived from the format of the ID alone. A null return means the ID is
     * unrecognized, which getDocument turns into UnrecognizedDocumentIdException.
     */
    public static final DocumentType getDocumentTypeForId(String documentId) {
        Objects.requireNonNull(documentId, "document ID");
        return DocumentType.getDocumentTypeFromDocumentId(documentId);
    }
    
    public static final <L extends LabelName_> FilteredLabelNamesForLabeledEntriesQuery<L> 
            getFilteredLabelNamesForLabeledEntriesQuery(
                    Context_ ctx, 
                    Collection<? extends L> labelNames) 
    {
        // Null or empty input gives an empty result with the permission flag off.
        if (CollectionsUtil.isNullOrEmpty(labelNames)) {
            return new FilteredLabelNamesForLabeledEntriesQuery<>(ImmutableSet.of(), false);
        }
        else {
            // A label is kept only if it is non-null, valid, not new and visible to the user
            // through checkSeeLabelQ. The flag is raised only by kept labels, so a dropped label
            // never forces permission filtering. Example: if one kept label is a system label, the
            // flag is set even when every other kept label belongs to a readable project.
            boolean requirePermissionFilter = false;
            Set<L> labelNameSet = new LinkedHashSet<>();
            for (L labelName : labelNames) {
                if (labelName != null && labelName.isValid() && !labelName.isNew()) {
                    if (ctx.security().checkSeeLabelQ(labelName)) {
                        if (userWithAccessMightNotReadCrossLabeledEntry(labelName, ctx.security())) {
                            requirePermissionFilter = true;
                        }
                        labelNameSet.add(labelName);
                    }
                }
            }
            // An input whose labels are all filtered out yields the same empty, unflagged result
            // as empty input, so callers can test isEmpty alone.
            if (labelNameSet.isEmpty()) {
                return new FilteredLabelNamesForLabeledEntriesQuery<>(ImmutableSet.of(), false);
            }
            else {
                return new FilteredLabelNamesForLabeledEntriesQuery<>(labelNameSet, requirePermissionFilter);
            }
        }
    }
    
    /**
     * Whether a user with access to the label might still be unable to read an entry
     * cross-labeled with it: false only if the user can read the label's project and
     * the label is not a system label.
     */
    public static final boolean userWithAccessMightNotReadCrossLabeledEntry(
            LabelName labelName, 
            TractionSecurityManager security) 
    {
        if (security.checkPermissionQ(labelName.getProject(), Permission.READ) && !labelName.isSystem()) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Keeps, in input order, only the labels that checkReadLabelQ allows, and null input gives an
     * empty result. Unlike the labeled-entries factory, it does not test isValid or isNew itself.
     */
    protected static final <L extends LabelName_> FilteredLabelNames<L> filterLabelNamesRead(Collection<? extends L> labels, Context_ ctx) {
        Set<L> ret = new LinkedHashSet<>();
        if (labels != null) {
            for (L labelName : labels) {
                if (ctx.security().checkReadLabelQ(labelName)) {
                    ret.add(labelName);
                }
            }
        }
        return new FilteredLabelNames<>(ret);
    }
    
    public static final PageNameIterator wrapPageNameIterator(PageNameIterator wrap, JournalRequest_ jreq) {
        return wrapPageNameIterator(wrap, jreq, PAGE_NAME_ITERATOR_WRAP_OPTIONS);
    }
    
    public static final PageNameIterator wrapPageNameIterator(
            PageNameIterator wrap, 
            JournalRequest_ jreq, 
            Set<StandardIteratorWrapperOption> wrapOptions) 
    {
        // Sorting is applied to the raw iterator before getSkippingCappedIterator, so the offset
        // or the previous chunk's last ID is located in the sorted order, and the cap counts items
        // in that order.
        PageNameIterator ret = wrap;
        // The sorted iterator is built unless DO_NOT_SORT is present, so the default page-name
        // options are sorted here.
        if (!wrapOptions.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
            ret = PageNameSort.getSortedIterator(wrap, jreq.getSortOrder());
        }
        ret = getSkippingCappedIterator(
                ret, 
                jreq, 
                wrapOptions, 
                SkipToStartPageNameIterator::getInstanceForPreviousChunkLastResultId, 
                SkipToStartPageNameIterator::getInstanceForOffset, 
                CapPageNameIterator::getInstanceForMax
        );
        return ret;
    }
    
    public static final PageNameOperationIterator wrapPageNameOperationIterator(PageNameOperationIterator wrap, JournalRequest_ jreq) {
        return wrapPageNameOperationIterator(wrap, jreq, PAGE_NAME_OPERATION_ITERATOR_WRAP_OPTIONS, 2);
    }
    
    public static final PageNameOperationIterator wrapPageNameOperationIterator(
            PageNameOperationIterator wrap, 
            JournalRequest_ jreq, 
            Set<StandardIteratorWrapperOption> wrapOptions, 
            int defaultSorting) 
    {
        PageNameOperationIterator ret = wrap;
        // As in wrapPageNameIterator, sorting is skipped only when DO_NOT_SORT is among the options.
        if (!wrapOptions.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
            ret = PageNameOperationSort.getSortedIterator(wrap, jreq.getSortOrder(), defaultSorting);
        }
        // Unlike the page-name version, this variant caps first and then consumes the offset
        // eagerly with Iterators.advance, at wrap time. A max of -1 means no cap, and a negative
        // offset is treated as 0. With offset 3, three items are pulled from the capped iterator
        // before it is returned. SKIP_TO_NEXT_CHUNK_RESULT is not consulted here.
        if (wrapOptions.contains(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP)) {
            int max = jreq.getMaxResults();
            if (max != -1) {
                ret = new CapPageNameOperationIterator(ret, max, jreq);
            }
        }
        if (wrapOptions.contains(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET)) {
            Iterators.advance(ret, Math.max(0, jreq.getResultsOffset()));
        }
        return ret;
    }
    
    /**
     * Shared skip-and-cap step for entries and page names. The three functions build the
     * type-specific wrappers. A previous chunk's last result ID takes precedence over the offset,
     * and at most one of the two skips is applied.
     */
    private static final <I extends TractionIterator<?>> I getSkippingCappedIterator(
            I iter, 
            JournalRequest_ jreq, 
            Set<StandardIteratorWrapperOption> wrapOptions, 
            BiFunction<I, String, I> getForPreviousChunkLastResultId, 
            BiFunction<I, Integer, I> getForOffset, 
            BiFunction<I, CJournalRequest, I> getCapped) 
    {
        if (wrapOptions.contains(StandardIteratorWrapperOption.SKIP_TO_NEXT_CHUNK_RESULT)) {
            // Example: with max 50, offset 20 and a previous result ID, the request returned by
            // getOrCreateChildRequest gets offset 0 and max 30. The iterator is then advanced past
            // that ID and capped using this adjusted request, so the offset is never applied as a
            // count.
            String resultId = jreq.getPreviousChunkLastResultId();
            if (resultId != null) {
                jreq = jreq.getOrCreateChildRequest();
                int offset = jreq.getResultsOffset();
                int newMax = jreq.getMaxResults() - offset;
                jreq.setResultsOffset(0);
                jreq.setMaxResults(newMax);
                Debug.explain.println("Applying previous chunk last result ID ", resultId, " ignoring offset ", offset, "; new max = ", newMax);
                return getCappedIterator(
                        getForPreviousChunkLastResultId.apply(iter, resultId), 
                        jreq, 
                        wrapOptions, 
                        getCapped);
            }
        }
        // Here the cap wraps the inner iterator and the offset wrapper sits outside it, so the
        // items skipped for the offset also pass through the cap. An offset of 0 or less falls
        // through to a plain cap.
        if (wrapOptions.contains(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET)) {
            int offset = jreq.getResultsOffset();
            if (offset > 0) {
                Debug.explain.println("Applying offset ", offset, ".");
                return getForOffset.apply(
                        getCappedIterator(
                                iter, 
                                jreq, 
                                wrapOptions, 
                                getCapped), 
                        offset);
            }
        }
        return getCappedIterator(iter, jreq, wrapOptions, getCapped);
    }
    
    private static final <I extends TractionIterator<?>> I getCappedIterator(
            I iter, 
            JournalRequest_ jreq, 
            Set<StandardIteratorWrapperOption> wrapOptions, 
            BiFunction<I, CJournalRequest, I> getCapped) 
    {
        // Without MAXIMUM_RESULTS_CAP the iterator is returned unbounded. With it, getCapped
        // receives the request and reads the max from it.
        if (wrapOptions.contains(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP)) {
            return getCapped.apply(iter, jreq);
        }
        else {
            return iter;
        }
    }
    
    /**
     * Used when getAttachments receives no file request. It builds a default request for the
     * request's context, sorted newest-created first, with no directory sort option.
     */
    private static final FileRequest<Attachment> createDefaultAttachmentsFileRequest(CJournalRequest jrequest) {
        SimpleFileRequest<Attachment> simpleFileRequest = SimpleFileRequest.createDefaultInstance(jrequest.getContext());
        simpleFileRequest.setSortOrder(
                FileRequest.SortOrder.CREATION_DATE_DESCENDING, 
                FileRequest.DirectorySortOption.NONE
        );
        return simpleFileRequest;
    }
    
    /**
     * Produces the query behind getWorklist's DynamicEntrySet. Each call creates a new SDL
     * evaluator for the worklist for-each-entry template, binds the target user and the request
     * being served into its scope, and returns the entries the evaluation yields. The time of each
     * evaluation is recorded under Stats.getWorklist.
     */
    private static final Function<CJournalRequest, EntryIterator> worklistEntriesProvider(User user) {
        return (jrequest) -> {
            try (Resource runningTimer = Stats.getWorklist.getTimer().start()) {
                Context context = jrequest.getContext();
                final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(
                        context, 
                        "com.bralatix.sdl.tasks.worklist#for-each-entry"
                );
                final Scope scope = eval.getScope();
                scope.setCurrentUser(user);
                scope.setCurrentJournalRequest(jrequest);
                return SdkServiceUtil.getEntriesFromSdlEvaluation(eval);
            }
        };
    }
    
    /**
     * A per-instance user set, because its listings read this journal's journalInfo. Searches go
     * through the server's users search source, while filtered listings take users from the
     * journal atoms by active status and sort them with UserSort. getUsers and getAdminUsers both
     * hand out this same object once their own permission checks pass.
     */
    private final UserSet JOURNAL_USERS_USER_SET = new AbstractUserSet() {
        
        @Override
        protected final UnifiedSearchSource<User> searchSource() {
            return ServerConfiguration.getInstance().getSearchFactory().getUsersSearchSource();
        }
        
        @Override
        protected final UserIterator getFilteredSortedResults(ActiveStatusFilter state, UserSet.SortOrder sort) {
            List<? extends User_> users = AbstractJournal.this.journalInfo.atoms().getUsers(state);
            UserSort.sort(users, sort);
            return new CollectionUserIterator(users);
        }
    };

    protected final J journalInfo;
    
    private final AbstractJournal<J>.DefaultConnectionProvider defaultConnectionProvider;
    
    /**
     * A JDBC connection provider backed by the journal's auxiliary database settings. Every call
     * looks up getAuxiliaryJdbcVal again instead of keeping the parameters, so it follows whatever
     * journalInfo returns at the time of the call.
     */
    private final class DefaultConnectionProvider implements JdbcUtil.ConnectionProvider {
        
        @Override
        public final String toString() {
            return "Default ConnectionProvider";
        }
        
        @Override
        public final Connection getConnection() throws SQLException {
            return this.jdbcVal().getConnection();
        }
        
        @Override
        public final JdbcType getType() {
            return this.jdbcVal().getType();
        }
        
        public final ConnectionWrapper getWrappedConnection() throws SQLException {
            return this.jdbcVal().getWrappedConnection();
        }
        
        private final JournalAuxiliaryJdbcParameters jdbcVal() {
            return AbstractJournal.this.journalInfo.getAuxiliaryJdbcVal();
        }
    }

    protected AbstractJournal(J journalInfo) {
        this.journalInfo = journalInfo;
        this.defaultConnectionProvider = new DefaultConnectionProvider();
    }

    @Override
    public final String getName() {
        return this.journalInfo.getDisplayName();
    }
    
    @Override
    public final Entry getEntry(TractionId entryId, CJournalRequest jrequest) throws AuthenticationException, JournalException {
        // Validation runs before the timer starts, so argument failures are not timed. The cast
        // requires the request to be a JournalRequest_; any other implementation fails with
        // ClassCastException.
        AbstractJournal.checkValidTractionIdX(entryId, jrequest, "entry");
        try 
            (
            @SuppressWarnings("resource") // Resource is not a real resource.
            Resource runningTimer = Stats.getEntry.getTimer().start()) 
        {
            return this.getEntryImpl(entryId, (JournalRequest_) jrequest);
        }
    }
    
    @Override
    public final Entry getEntry(TractionId entryId, CJournalRequest jrequest, SearchResult<?> searchResult)
            throws AuthenticationException, JournalException
    {
        AbstractJournal.checkValidTractionIdX(entryId, jrequest, "entry");
        // The search result is optional. When one is given, the ID taken from its document ID must
        // be a version of the same entry, otherwise MessageException is thrown before anything is
        // loaded.
        if (searchResult != null) {
            TractionId searchResultId = EntryType.getTractionId(searchResult.getTractionDocumentId());
            if (!entryId.isVersionOfSameEntry(jrequest.getContext(), searchResultId)) {
                throw new MessageException(searchResult + " does not seem to represent the entry " + entryId + 
                        " which is being loaded.");
            }
        }
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getEntry.getTimer().start()) {
            
            return this.getEntryImpl(entryId, (JournalRequest_) jrequest, searchResult);
        }
    }

    @Override
    public final Entry getEntry(Reference reference, CJournalRequest jrequest) throws AuthenticationException, JournalException {
        // Reference lookups only reject nulls and do not call checkValidTractionIdX. The
        // reference's TractionId then goes to the same getEntryImpl that ID lookups use, while the
        // exact variants below go to getExactEntryImpl and are timed under Stats.getExactEntry.
        Objects.requireNonNull(reference, "Reference");
        Objects.requireNonNull(jrequest, "journal request");
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getEntry.getTimer().start()) {
        
            return this.getEntryImpl(reference.getTractionId(), (JournalRequest_) jrequest);
        }
    }
    
    @Override
    public final Entry getExactEntry(Reference reference, CJournalRequest jrequest) 
            throws AuthenticationException, JournalException 
    {
        Objects.requireNonNull(reference, "Reference");
        Objects.requireNonNull(jrequest, "journal request");
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getExactEntry.getTimer().start()) {
        
            return this.getExactEntryImpl(reference.getTractionId(), (JournalRequest_) jrequest);
        }
    }
    
    @Override
    public final Entry getExactEntry(TractionId entryId, CJournalRequest jrequest) 
            throws AuthenticationException, JournalException 
    {
        AbstractJournal.checkValidTractionIdX(entryId, jrequest, "entry");
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getExactEntry.getTimer().start()) {
        
            return this.getExactEntryImpl(entryId, (JournalRequest_) jrequest);
        }
    }

    @Override
    public final Entry getEntry(String messageId, CJournalRequest jrequest) throws AuthenticationException, JournalException {
        Objects.requireNonNull(messageId, "message ID");
        Objects.requireNonNull(jrequest, "journal request");
        // The message ID is mapped to an entry ID through journal metadata. If the mapping is
        // invalid, only callers passing checkAdminQ(null) get a not-found error; everyone else
        // gets the project access-denied exception, so a non-admin sees the same error for a
        // missing ID as for a denied one. A valid ID goes through getEntry, so its validation and
        // timing apply.
        TractionId messageEntryId = this.journalInfo.meta().getMessageEntry(messageId);
        if (messageEntryId.isValid()) {
            return this.getEntry(messageEntryId, jrequest);
        }
        else if (jrequest.getContext().getSecurityManager().checkAdminQ(null)) {
            throw new GenericNotFoundMessageException("Entry with message ID " + messageId + " not found.");
        }
        else {
            throw SecurityExceptionUtil.projectAccessDeniedException(jrequest.getUser());
        }
    }

    @Override
    public final Document getDocument(String documentId, CJournalRequest jrequest, SearchResult<?> searchResult) 
            throws DocumentLoadFailedException, AuthenticationException 
    {
        Objects.requireNonNull(documentId, "document ID");
        Objects.requireNonNull(jrequest, "journal request");
        // Dispatches on the document type found in the ID; the type object does the actual loading
        // with the request and the optional search result.
        DocumentType type = getDocumentTypeForId(documentId);
        if (type == null) {
            throw new UnrecognizedDocumentIdException(documentId);
        }
        else {
            return type.getDocument(jrequest, documentId, searchResult);
        }
    }

    @Override
    public final EntryIterator getProxyEntries(Proxy proxy, CJournalRequest jrequest) {
        // The cast selects the JournalRequest_ overload of wrapEntryIterator, so entries sharing
        // the proxy get the default option set, including the erased filter.
        return this.wrapEntryIterator(
                new CollectionEntryIterator(
                        ProxyEntryUtil.getEntriesWithSameProxy(jrequest.getContext(), proxy), 
                        0), 
                (JournalRequest_) jrequest
        );
    }

    @Override
    public final File getFile(String url, CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException {
        FileRepository files = this.journalInfo.getFileRepository();
        try (
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getFile.getTimer().start())
        {
            return files.getFile(jrequest, url, searchResult, false);
        }
    }

    @Override
    public final FileRef getFileRef(String uri, Context context) throws AuthenticationException {
        return this.journalInfo.getFileRepository().getFileRef(context, uri);
    }
    
    @Override
    public final Attachment getAttachment(TractionId id, CJournalRequest jrequest)
            throws AuthenticationException, DocumentLoadFailedException
    {
        return this.getAttachment(id, jrequest, null);
    }
    
    @Override
    public final Attachment getAttachment(TractionId id, CJournalRequest jrequest, SearchResult<?> result)
            throws AuthenticationException, DocumentLoadFailedException
    {
        AbstractJournal.checkValidTractionIdX(id, jrequest, "attachment");
        // An attachment ID must have type 2 and a non-negative number. Both checks happen before
        // the request's context is used.
        if (id.getType() != 2) {
            throw new MessageException(id + " does not represent an attachment.");
        }
        if (id.getId() < 0) {
            throw new MessageException(id + " does not seem to represent an attachment (invalid attachment number).");
        }
        Context_ ctx = (Context_) jrequest.getContext();
        // A search result that names another attachment is rejected with MessageException before
        // the file repository is touched.
        if (result != null) {
            boolean sameAttachment;
            try {
                // Both a false result and an exception from isSameAttachment count as a mismatch.
                sameAttachment = AttachmentType.getAttachmentId(ctx, result.getTractionDocumentId()).isSameAttachment(ctx, id);
            }
            catch (RuntimeException e) {
                sameAttachment = false;
            }
            if (!sameAttachment) {
                throw new MessageException(result + " does not seem to represent the attachment " + id + 
                        " which is being loaded.");
            }
        }
        FileRepository files = this.journalInfo.getFileRepository();
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getAttachment.getTimer().start()) {
            
            return files.getAttachment(jrequest, files.getAttachmentInfo(ctx, id), null, result, false);
        }
    }

    @Override
    public final JournalProperties getJournalProperties() {
        return this.journalInfo.getJournalProperties();
    }
    
    @Override
    public final LabelNameSet getLabels() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final ProjectSet getProjects(Context context) {
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getProjects.getTimer().start()) {
        
            // The project set is built from the caller's security manager, so its contents depend
            // on who is asking.
            return ProjectSet_.createInstance(((Context_) context).security());
        }
    }

    @Override
    public final UserSet getUsers(Context context) {
        // Listing users requires either server-admin rights or address-book access. Anyone else
        // gets an empty set rather than an exception.
        TractionSecurityManager security = context.getSecurityManager();
        if (!security.checkServerAdminQ() && !security.checkAccessAddressBookQ()) {
            return AbstractUserSet.empty();
        }
        return this.JOURNAL_USERS_USER_SET;
    }
    
    @Override
    public final UserSet getAdminUsers(Context context) {
        // Only server admins get a non-empty result, and what they get is the same set object that
        // getUsers returns.
        if (context.getSecurityManager().checkServerAdminQ()) {
            return this.JOURNAL_USERS_USER_SET;
        }
        else {
            return AbstractUserSet.empty();
        }
    }
    
    @Override
    public final EntryIterator getHistory(TractionId entryId, CJournalRequest jrequest) throws AuthenticationException {
        AbstractJournal.checkValidTractionIdX(entryId, jrequest, "entry");
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getHistory.getTimer().start()) {
        
            JournalRequest_ jreq = (JournalRequest_) jrequest;
            // History is read in draft preview mode. When the request is not in that mode, a copy
            // is switched on and used, so the caller's request keeps its own setting.
            if (!jreq.isDraftPreviewMode()) {
                JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
                jreqcopy.setDraftPreviewMode(true);
                jreq = jreqcopy;
            }
            // If the read-history check fails, the request in use is marked as having had a
            // permissions conflict before the exception is rethrown, so code inspecting that
            // request can see a permission check failed.
            try {
                jreq.ctx.getSecurityManager().checkReadHistoryX(entryId);
            }
            catch (AuthenticationException e) {
                jreq.setHadPermissionsConflict(true);
                throw e;
            }
            // getRawHistory has already removed unreadable versions. The history options then add
            // the search filter, sort, offset and cap, without the erased filter.
            return this.wrapEntryIterator(this.getRawHistory(entryId, jreq), jreq, AbstractJournal.HISTORY_ENTRY_ITERATOR_WRAP_OPTIONS);
        }
    }

    @Override
    public final EntryIterator getEntries(CJournalRequest jrequest) {
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getEntries.getTimer().start()) {
        
        // This path does no validation and no wrapping: getEntriesImpl receives the request as is
        // and owns all filtering.
        return this.getEntriesImpl(jrequest);
        }
    }

    @Override
    public final EntryIterator getEntries(TractionId[] ids, CJournalRequest jrequest) {
        // Both ID-array variants share the private getEntries. They differ only in the exact flag
        // handed to getEntriesImpl.
        return this.getEntries(ids, jrequest, false);
    }
    
    @Override
    public final EntryIterator getExactEntries(TractionId[] ids, CJournalRequest jrequest) {
        return this.getEntries(ids, jrequest, true);
    }
    
    @Override
    public final EntryIterator getThreadEntries(TractionId threadMember, CJournalRequest jrequest) throws AuthenticationException, JournalException {
        return this.getThreadEntries(threadMember, jrequest, true);
    }
    
    @Override
    public final EntryIterator getThreadEntries(
            TractionId threadMember, 
            CJournalRequest jrequest, 
            boolean includeRoot) 
                    throws AuthenticationException, JournalException 
    {
        // Loads the member entry, which throws if it cannot be read, then walks to its comment
        // root, collects all replies, sorts and numbers them, and wraps the list with the thread
        // options.
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        try (
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getThreadEntries.getTimer().start()) {
        
            return this.wrapEntryIterator(
                    new CollectionEntryIterator(
                            this.getFlattenedThread(threadMember, jreq, includeRoot), 
                            2), 
                    jreq,
                    AbstractJournal.THREAD_ENTRY_ITERATOR_WRAP_OPTIONS);
        }
    }

    @Override
    public final EntryIterator getSubThreadEntries(TractionId threadMember, CJournalRequest jrequest) 
            throws AuthenticationException, JournalException 
    {
        return this.getSubThreadEntries(threadMember, jrequest, true);
    }

    @Override
    public final EntryIterator getSubThreadEntries(
            TractionId threadMember, 
            CJournalRequest jrequest, 
            boolean includeLocalRoot)
                    throws AuthenticationException, JournalException
    {
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        try (
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getThreadEntries.getTimer().start()) {
        
            // Same as getThreadEntries except that collection starts at the given entry instead of
            // the thread root, so only that entry and its replies are returned.
            return this.wrapEntryIterator(
                    new CollectionEntryIterator(
                            this.getFlattenedSubThread(threadMember, jreq, includeLocalRoot), 
                            2), 
                    jreq,
                    AbstractJournal.SUB_THREAD_ENTRY_ITERATOR_WRAP_OPTIONS);
        }
    }

    @Override
    public final EntryIterator getProjectRoots(Project project, CJournalRequest jreq) {
        // Project roots are resolved by ID through getEntries, so null root IDs are dropped and an
        // empty root array yields an empty iterator.
        return this.getEntries(project.getSettings().getRoots(jreq.getContext()), jreq);
    }

    @Override
    public final EntryIterator getTemplates(CJournalRequest jrequest, EntryClass createsEntryClass) {
        // TemplateEntriesRequest finds the templates. Only cap and offset are requested, but
        // getEntryFilter still adds the duplicate-skip and custom filters, and sorting still runs
        // because DO_NOT_SORT is absent.
        TemplateEntriesRequest templatesReq =
                TemplateEntriesRequest.createInstance(
                        (JournalRequest_) jrequest,
                        createsEntryClass);
        return this.wrapEntryIterator(
                templatesReq.getEntries(),
                jrequest,
                EnumSet.of(
                        
                        StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                        
                        StandardIteratorWrapperOption.SKIP_TO_START_OFFSET));
    }

    @Override
    public final EntryIterator getEntriesWithSections(CJournalRequest jrequest) 
            throws SearchFailedException, ConfigurationException 
    {
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        // The sections-search flag is switched on for the whole call, and the value returned here
        // is put back in finally, so the flag is restored even when an exception escapes.
        boolean forSectionsSearch = jreq.setEntriesWithSectionsSearch(true);
        try {
            @SuppressWarnings("deprecation")
            SearchEngine<?, ?> engine = jrequest.getContext().getUser().getUserPreferences(jrequest.getContext()).getSearchEngine();
            // A preferred external search engine takes precedence. With only DO_NOT_SORT, its
            // results keep the engine's order and get no cap or offset here; only the
            // duplicate-skip filter, the custom filter and the timeout wrapper apply.
            if (engine != null) {
                return this.wrapEntryIterator(
                        engine.getEntriesWithSections(jrequest), 
                        jrequest, 
                        EnumSet.of(StandardIteratorWrapperOption.DO_NOT_SORT));
            }
            // Without an engine, the server must build its full-text index, otherwise
            // UnavailableFeatureException is thrown.
            if (!ServerAdmin.getServerDataInterpreter().buildFullTextIndex()) {
                throw new UnavailableFeatureException("Finding entries with sections requires either an " + 
                        "available preferred external search engine or a TeamPage-native full text index.");
            }
            return this.getEntriesWithSectionsFromFtIndex(jrequest);
        }
        finally {
            jreq.setEntriesWithSectionsSearch(forSectionsSearch);
        }
    }
    
    @Override
    public final ProjectActivity getProjectActivity(CJournalRequest jrequest) {
        // The max and the offset are passed explicitly alongside the request, so the hook receives
        // them as separate arguments.
        return this.getProjectActivity(
                (JournalRequest_) jrequest, 
                jrequest.getMaxResults(), 
                jrequest.getResultsOffset());
    }
    
    @Override
    public final GlobalLabelUsageIterator getLabelUsage(CJournalRequest jrequest, 
            Project[] projects,
            String labelGroupName,
            int usageFlags) 
    {
        return GlobalLabelUsageIterator_.getInitializedIterator(
                    this, (JournalRequest_) jrequest, projects, labelGroupName, usageFlags
        );
    }

    @Override
    public final EntryIterator getGoals(CJournalRequest jrequest) {
        // The goal, milestone, task and event lookups differ only in the index type name. Each
        // runs getEntries on a child request restricted to that type.
        return this.getTypedEntries(jrequest, "goal");
    }

    @Override
    public final EntryIterator getMilestones(CJournalRequest jrequest) {
        return this.getTypedEntries(jrequest, "milestone");
    }

    @Override
    public final EntryIterator getTasks(CJournalRequest jrequest) {
        return this.getTypedEntries(jrequest, "task");
    }

    @Override
    public final EntryIterator getEvents(CJournalRequest jrequest) {
        return this.getTypedEntries(jrequest, "event");
    }

    @Override
    public final EntryIterator getOwnedEntries(TractionId owningEntryId, CJournalRequest jrequest) {
        // Owned, owning and related lookups load the entry with a copy of the request set to
        // volume 'c', but call the entry's own method with the original request. A load failure
        // gives an empty iterator, or null for getOwningEntry, instead of an exception.
        Entry entry;
        try {
            entry = this.getEntry(owningEntryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return entry.getOwnedEntries(jrequest).getAllEntries();
    }

    @Override
    public final Entry getOwningEntry(TractionId ownedEntryId, CJournalRequest jrequest, String systemType) {
        Entry entry;
        try {
            entry = this.getEntry(ownedEntryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return null;
        }
        return entry.getOwningEntry(jrequest, systemType);
    }

    @Override
    public final EntryIterator getOwningEntries(TractionId ownedEntryId, CJournalRequest jrequest, String systemType) {
        Entry entry;
        try {
            entry = this.getEntry(ownedEntryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return entry.getOwningEntries(jrequest, systemType).getAllEntries();
    }

    @Override
    public final EntryIterator getOwnedMilestones(TractionId goalEntryId, CJournalRequest jrequest) {
        return this.getOwnedMilestones(goalEntryId, jrequest, true);
    }
    
    @Override
    public final EntryIterator getOwnedMilestones(
            TractionId owningEntryId, 
            CJournalRequest jrequest, 
            boolean includeUnboundMilestones) 
    {   
        // Finds milestones bound to the owning entry's label, optionally together with milestones
        // of the same system type that are bound to no entry. The two-argument overload includes
        // the unbound ones; getOwnedTasks and getOwnedEvents never do.
        return this.getTypedEntries(jrequest, "milestone", owningEntryId, includeUnboundMilestones);
    }

    @Override
    public final EntryIterator getOwnedTasks(TractionId owningEntryId, CJournalRequest jrequest) {
        return this.getTypedEntries(jrequest, "task", owningEntryId);
    }

    @Override
    public final EntryIterator getOwnedEvents(TractionId entryId, CJournalRequest jrequest) {
        return this.getTypedEntries(jrequest, "event", entryId);
    }

    @Override
    public final EntryIterator getRelatedGoals(TractionId entryId, CJournalRequest jrequest) {
        Entry entry;
        try {
            entry = this.getEntry(entryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return entry.getRelatedGoals(jrequest);
    }

    @Override
    public final EntryIterator getRelatedMilestones(TractionId entryId, CJournalRequest jrequest) {
        Entry entry;
        try {
            entry = this.getEntry(entryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return entry.getRelatedMilestones(jrequest);
    }

    @Override
    public final EntryIterator getRelatedEntries(TractionId entryId, CJournalRequest jrequest) {
        Entry entry;
        try {
            entry = this.getEntry(entryId, this.getRequestForFullEntry(jrequest));
        }
        catch (AuthenticationException | JournalException e) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        return entry.getRelatedEntries(jrequest);
    }

    @Override
    public final IdCollectionSet getIdCollections(Context context, User user) {
        return user.getIdCollections(context);
    }

    @Override
    public final PageName getPageName(Project project, String name, CJournalRequest jrequest) {
        // An invalid project gives null. A null project is passed to the atom lookup as -1, and
        // the moderation parameters come from the request.
        if (project != null && !project.isValid()) return null;
        return this.journalInfo.atoms().getCurrentName(
                project != null ? project.getId() : -1, name, 
                ((JournalRequest_) jrequest).getRequestModerationParameters());
    }

    @Override
    public final PageName getPageName(long pageId, CJournalRequest jrequest) {
        return this.journalInfo.atoms().getCurrentName(pageId, ((JournalRequest_) jrequest).getRequestModerationParameters());
    }
    
    @Override
    public final EntryIterator wrapEntryIterator(EntryIterator entries, CJournalRequest jrequest) {
        // The public CJournalRequest overload applies sort, search filter, cap and offset, but not
        // the erased filter of the JournalRequest_ overload. Which overload runs depends on the
        // static type of the request argument at the call site.
        return this.wrapEntryIterator(
                entries, 
                jrequest, 
                EnumSet.of(
                        
                        StandardIteratorWrapperOption.APPLY_SORT_ORDER,
                        
                        StandardIteratorWrapperOption.SEARCH_FILTER, 
                        
                        StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
                        
                        StandardIteratorWrapperOption.SKIP_TO_START_OFFSET
                )
        );
    }
    
    @Override
    public final JdbcUtil.ConnectionProvider getDefaultAuxiliaryDatabaseConnectionProvider() {
        return this.defaultConnectionProvider;
    }
    
    @Override
    public final ConnectionWrapper getDefaultAuxiliaryConnectionWrapper() throws SQLException {
        // Delegates to the inner provider, so each call obtains a new wrapped connection from the
        // current auxiliary settings.
        return this.defaultConnectionProvider.getWrappedConnection();
    }
    
    @Override
    public final ExternalSessionIdManager getExternalSessionIdManager() {
        return this.journalInfo.getExternalSessionIdManager();
    }

    @Override
    public final Icon getIcon(String url, CJournalRequest jrequest, boolean shouldRetrieveExternal, 
            boolean shouldCacheExternal) 
    {
        // Trimming first means a whitespace-only URL is treated as empty and returns null. It also
        // guarantees that getIconImpl's charAt(0) always has a character to read.
        url = StringUtils.trimToEmpty(url);
        if (url.isEmpty()) {
            return null;
        }
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getIcon.getTimer().start()) {
        
            return this.getIconImpl(url, jrequest, shouldRetrieveExternal, 
                    shouldCacheExternal);
        }
    }

    @Override
    public final AttachmentIterator getAttachments(CJournalRequest jrequest, FileRequest<Attachment> fileRequest) {
        // The file request given by the caller is changed later by both paths: the search path
        // adds a custom filter, and the native path may set its offset and max. Callers should not
        // reuse it for another query.
        if (fileRequest == null) {
            fileRequest = AbstractJournal.createDefaultAttachmentsFileRequest(jrequest);
        }
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getAttachments.getTimer().start()) {
        
            // A "native" boolean property on the original URL forces the native path even when the
            // user has a preferred search engine. Otherwise the engine is used whenever one is
            // set.
            if (!jrequest.getContext().getOriginalUrl().getBooleanProperty("native")) {
                @SuppressWarnings("deprecation")
                SearchEngine<?, ?> engine = jrequest.getContext().getUser().getUserPreferences(jrequest.getContext()).getSearchEngine();
                if (engine != null) {
                    return this.getAttachmentsFromSearchEngine(jrequest, fileRequest, engine);
                }
            }
            return this.getAttachmentsNative(jrequest, fileRequest);
        }
    }
    
    @Override
    public final CIdCollection getIdCollection(Context context, String collectionKey) {
        Objects.requireNonNull(context, "Context");
        if (StringUtils.isBlank(collectionKey)) {
            throw new MessageException("No collection key.");
        }
        // The key is a user name, then '|', then a collection title, split at the first '|', so
        // "u|a|b" gives user "u" and title "a|b". A blank key, a key with no '|', an unknown user
        // or a missing collection each throw MessageException or GenericNotFoundMessageException.
        int pipe = collectionKey.indexOf('|');
        if (pipe == -1) {
            throw new MessageException("The supplied string doesn't seem to be a collection key.");
        }
        String userName = StringUtil.getTrimmedSubstring(collectionKey, 0, pipe);
        User user = context.getSdkFactory().createUser(userName);
        if (!user.isValid()) {
            throw new GenericNotFoundMessageException("No such user '" + userName + "'.");
        }
        String collectionTitle = StringUtil.getTrimmedSubstring(collectionKey, pipe + 1);
        CIdCollection ret = user.getIdCollections(context).getCollection(collectionTitle);
        if (ret == null) {
            throw new GenericNotFoundMessageException(
                    user.getDisplayName() + " does not have a collection '" + collectionTitle + "'.");
        }
        else {
            return ret;
        }
    }
    
    @Override
    public final EntrySet getWorklist(CJournalRequest jrequest, User user) {
        Objects.requireNonNull(user, "User");
        // Built-in accounts are rejected. The returned set is dynamic: the provider evaluates the
        // worklist again with whatever request it is given, and the URL generator points at that
        // user's worklist view.
        if (user.isBuiltInAccount()) {
            throw new MessageException("Target user is a built-in account.");
        }
        return DynamicEntrySet.createSimpleInstance(
                jrequest, 
                AbstractJournal.worklistEntriesProvider(user), 
                (urlgen) -> urlgen.singleUser(user, ViewType.WORKLIST));
    }
    
    @Override
    public final List<Long> getListOrder(Context context, ListContext list) 
            throws AuthenticationException 
    {
        try (
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getListOrder.getTimer().start()) {
            
            // getAuthoritativeListOrderAsSuper is reached only after checkEditX passes for the
            // caller's context, so a user without edit rights gets the exception and no order.
            list.checkEditX(context);
            return ListOrderRequestTask.getAuthoritativeListOrderAsSuper(context, list);
        }
    }
    
    @Override
    public final Date getLastEntryDate(Context context, Project project) {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(project, "Project");
        if (!project.isValid()) {
            throw new MessageException("Invalid Project.");
        }
        // A clean request with max 1 over the project's normal and system entries. The first entry
        // returned supplies the date, so the answer follows getEntries' default sort order. The
        // result is null when the project has no such entry.
        JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setMaxResults(1);
        jrequest.setProject(project);
        jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of("normal", "system"));
        EntryIterator entries = this.getEntries(jrequest);
        if (entries.hasNext()) {
            return entries.next().getDateCreated();
        }
        return null;
    }
    
    @Override
    public final RefreshResults<Entry> computeEntryRefreshResults(CJournalRequest.EntryRefreshParameters params) {
        return SimpleRefreshResults.computeForEntries(params);
    }
    
    @Override
    public final TabularUsersReport getBasicUsersReport(
            Context context, 
            StandardTabularReportFormat format,
            Set<TabularUsersReport.Column> columns) throws AuthenticationException 
    {
        return 
                BasicTabularUsersReport.createInstance(
                        context, 
                        format, 
                        columns);
    }

    @Override
    public TabularProjectsReport getBasicProjectsReport(
            Context context, 
            StandardTabularReportFormat format,
            Set<TabularProjectsReport.Column> columns) throws AuthenticationException 
    {
        return 
                BasicTabularProjectsReport.createInstance(
                        context, 
                        format, 
                        columns);
    }
    
    public final EntryIterator wrapEntryIterator(EntryIterator ret, JournalRequest_ jreq) {
        return this.wrapEntryIterator(
                ret, 
                jreq, 
                AbstractJournal.DEFAULT_ENTRY_ITERATOR_WRAP_OPTIONS);
    }
    
    public final JournalDataInterpreter getJournalDataInterpreter() {
        return this.journalInfo.getJournalDataInterpreter();
    }
    
    /**
     * History FQIDs come from journal metadata, are turned into entry IDs by the atoms and then
     * into exact entries by the subclass provider. An out-of-range FQID is rethrown as an
     * unchecked TractionRuntimeException, and the permission-check filter silently drops versions
     * the user cannot read.
     */
    public final EntryIterator getRawHistory(TractionId entry, JournalRequest_ jreq) {
        EntryIterator iter;
        try {
            iter = new CollectionEntryIterator(
                    this.getRawHistoryEntries(entry, jreq),
                    2
            );
        }
        catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
        return new FilteringEntryIterator(
                iter, 
                EntryFilters.getPermissionCheckFilter(jreq));
    }

    public abstract int[] getMergedLabelUsage(
            JournalRequest_ jreq, 
            List<Collection<LabelName>> labelSets);

    public final EntryIterator wrapEntryIterator(
            EntryIterator wrap, 
            CJournalRequest jrequest, 
            Set<StandardIteratorWrapperOption> wrapperTypes) 
    {
        // Filtering runs before sorting, so the sort sees only kept entries. The emptiness check
        // after sorting returns before any limit, skip, cap or timeout wrapper is built. The
        // minimum limit is applied inside skip and cap, and the timeout wrapper is outermost.
        EntryIterator ret = getFilteredEntryIterator(wrap, jrequest, wrapperTypes);
        if (!wrapperTypes.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
            ret = EntrySort.getSortedIterator(ret, jrequest);
        }
        if (!ret.hasNext()) {
            return ret;
        }
        if (wrapperTypes.contains(
                StandardIteratorWrapperOption.MINIMUM_RESULTS_LIMIT)) {
            // Only a positive minimum creates the limiter, which also receives the request's focus
            // range.
            int min = jrequest.getMinResults();
            if (min > 0) {
                ret = new MinLimitingEntryIterator(ret, min, jrequest.getFocusRange());
            }
        }
        // The request is cast to JournalRequest_ here, so this overload also requires that
        // implementation whenever the iterator is non-empty.
        ret = getSkippingCappedIterator(
                ret, 
                (JournalRequest_) jrequest, 
                wrapperTypes, 
                SkipToStartEntryIterator::getInstanceForPreviousChunkLastResultId, 
                SkipToStartEntryIterator::getInstanceForOffset, 
                CapEntryIterator::getInstanceForMax
        );
        ret = new RequestTimeoutEntryIterator(ret);
        return ret;
    }
    
    @Beta
    public final Entry getPreview(
            CJournalRequest jrequest, 
            ContentEntryRecord record, 
            List<PageNameState> pageNames
    ) throws AuthenticationException
    {
        // Erasure records are rejected outright. Author permission on the record's space is always
        // checked, and publish-own permission is checked only for published records, before the
        // work is handed to getPreviewImpl.
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(record, "entry record");
        Objects.requireNonNull(record.tractionId, "record space/ID");
        Objects.requireNonNull(record.tractionId.project, "space");
        if (record instanceof ErasureRecord) {
            throw new MessageException("Preview not supported for erasures.");
        }
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        Context_ ctx = jreq.ctx;
        Project project = record.tractionId.project.getProject(this.journalInfo.atoms());
        jreq.ctx.security().checkAuthorX(project);
        if (record.published) {
            jreq.ctx.security().checkPublishOwnX(project);
        }
        if (record.attachments != null && !record.attachments.isEmpty()) {
            jreq.ctx.security().checkCreateNewAttachmentQ(project);
        }
        return this.getPreviewImpl(jreq, record, pageNames);
    }
    
    /**
     * Called by getEntry only after validation, inside the Stats timer, with the request already
     * cast. Implementations do the actual load and permission checks for one entry.
     */
    protected abstract Entry getEntryImpl(TractionId entryId, JournalRequest_ jreq) throws AuthenticationException, JournalException;
    
    protected abstract Entry getEntryImpl(
            TractionId entryId, 
            JournalRequest_ jreq, 
            SearchResult<?> searchResult) throws AuthenticationException, JournalException;
    
    protected abstract Entry getExactEntryImpl(TractionId entryId, JournalRequest_ jreq) 
            throws AuthenticationException, JournalException;
    
    protected abstract EntryIterator getEntriesImpl(CJournalRequest jrequest);
    
    /**
     * Receives the null-free ID list built by the private getEntries, already filtered for
     * unrequested special index types, together with the exact flag.
     */
    protected abstract EntryIterator getEntriesImpl(
            List<TractionId> ids,
            JournalRequest_ jreq,
            boolean exact);
    
    /**
     * A member with no comment root is treated as the root itself, so a thread with no replies
     * flattens to just that entry when includeRoot is true.
     */
    protected final List<Entry> getFlattenedThread(Entry member, CJournalRequest jrequest, boolean includeRoot) {
        Item rootItem = member.getCommentRoot();
        Entry rootEntry = rootItem == null ? member : rootItem.getEntry();
        return this.getExpandedCommentsForEntry(rootEntry, jrequest, includeRoot);
    }
    
    protected final List<Entry> getFlattenedSubThread(Entry localRootEntry, CJournalRequest jrequest, boolean includeLocalRoot) {
        return this.getExpandedCommentsForEntry(localRootEntry, jrequest, includeLocalRoot);
    }
    
    /**
     * Used by getRawHistoryEntries to turn each history ID into an exact entry for the given
     * request.
     */
    protected abstract Function<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getExactEntryFromTractionIdProvider(
            JournalRequest_ jreq);
    
    protected final EntryIterator getEntriesWithSectionsFromFtIndex(CJournalRequest jrequest) {
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        try (
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getEntriesWithSections.getTimer().start()) {
            
            // The sections search is added to a child request with addConjunctionOrSetSearch and
            // marked active before querying. An invalid expression becomes a MessageException that
            // keeps the cause.
            jreq = jreq.createChildRequest();
            SearchExpression sectionsFtSearch = jreq.ctx.getSdkFactory().createPrefixExpression(
                    "(c ThisArticleHasSections)", jreq.getProject(), jreq.ctx);
            jreq.addConjunctionOrSetSearch(sectionsFtSearch);
            jreq.setSearchActive(true);
            return this.getEntriesImpl(jreq);
        }
        catch (InvalidSearchException e) {
            throw new MessageException(
                    "Unable to create a search expression to find entries with sections"
                  , e
            );
        }
    }
    
    protected abstract ProjectActivity getProjectActivity(
            JournalRequest_ jreq, 
            int maxResults, 
            int resultsOffset);
    
    protected final LabelUsageIterator labelUsage(LabelUsageIterator iter, JournalRequest_ jreq, int usageFlags) {
        // When the bit with value 4 is set in usageFlags, the iterator is wrapped by
        // RelativeLabelUsageIterator; otherwise it is returned untouched.
        if ((usageFlags & 4) != 0) {
            return RelativeLabelUsageIterator.wrap(iter);
        }
        else {
            return iter;
        }
    }
    
    /**
     * Works on a copy with volume 'c', leaving the caller's request and its volume unchanged.
     */
    protected final CJournalRequest getRequestForFullEntry(CJournalRequest jrequest) {
        JournalRequest_ jreq = (JournalRequest_) jrequest.copy();
        jreq.setVolume('c');
        return jreq;
    }
    
    protected final EntryIterator getFilteredEntryIterator(
            EntryIterator iter, 
            CJournalRequest jrequest,
            Set<StandardIteratorWrapperOption> options) 
    {
        // An empty iterator is returned as is, so the filter, which reads the request, is never
        // built for empty results.
        if (!iter.hasNext()) {
            // Empty.
            return iter;
        }
        Predicate<? super Entry> filter = this.getEntryFilter(jrequest, options);
        if (filter == null) {
            return iter;
        }
        else {
            return new FilteringEntryIterator(iter, filter);
        }
    }
    
    protected final Predicate<? super Entry> getEntryFilter(
            CJournalRequest jrequest,
            Set<StandardIteratorWrapperOption> options) 
    {
        // Filters are combined with a logical AND. The erased, meta, search, visibility and status
        // filters are opt-in, while the duplicate-skip and custom filters are opt-out through
        // DO_NOT_ flags. The method returns null when nothing applies, for example options
        // {DO_NOT_SORT} with no entries to skip and no custom filter, so getFilteredEntryIterator
        // skips wrapping.
        List<Predicate<? super Entry>> filters = new ArrayList<>();
        if (options.contains(StandardIteratorWrapperOption.ERASED_FILTER)) {
            filters.add((Predicate<Entry>) (e) -> !e.wasErased());
        }
        if (options.contains(StandardIteratorWrapperOption.META_FILTER)) {
            FqidPredicate metaFilter = EntryFilters.getRequestedAuthorsAndIndexTypesFilter(this.journalInfo, (JournalRequest_) jrequest);
            if (metaFilter != null) {
                filters.add(metaFilter.toEntryFilter());
            }
        }
        if (options.contains(StandardIteratorWrapperOption.SEARCH_FILTER)) {
            CollectionsUtil.addIfNotNull(EntryFilters.getSearchHitFilter(jrequest), filters);
        }
        if (options.contains(StandardIteratorWrapperOption.READ_PERMISSION_FILTER)) {
            filters.add(EntryFilters.getVisibilityCheckFilter(jrequest));
        }
        if (options.contains(StandardIteratorWrapperOption.MODERATION_STATUS_FILTER)) {
            filters.add(EntryFilters.getStatusCheckFilter(jrequest));
        }
        if (!options.contains(StandardIteratorWrapperOption.DO_NOT_SKIP_ENTRIES)) {
            CollectionsUtil.addIfNotNull(
                    EntryFilters.getDuplicateCheckFilter(((JournalRequest_) jrequest).getEntriesToSkip()), 
                    filters);
        }
        if (!options.contains(StandardIteratorWrapperOption.DO_NOT_APPLY_CUSTOM_FILTER)) {
            CollectionsUtil.addIfNotNull(jrequest.getCustomFilter(), filters);
        }
        if (filters.isEmpty()) {
            return null;
        }
        else {
            return PredicatesUtil.and(filters);
        }
    }
    
    /**
     * The base version throws NotQuiteImplementedException, so getPreview yields an entry only in
     * subclasses that override this.
     */
    protected Entry getPreviewImpl(
            JournalRequest_ jreq, 
            ContentEntryRecord record, 
            List<PageNameState> pageNames
    ) {
        throw new NotQuiteImplementedException();
    }
    
    private final EntryIterator getEntries(TractionId[] ids, CJournalRequest jrequest, boolean exact) {
        // A null or empty array gives the empty iterator. Null elements are dropped, so [a, null,
        // b] becomes [a, b]. When the request filters on index types, IDs of special types it did
        // not ask for are dropped too. The timer covers only getEntriesImpl.
        if (ArrayUtils.isEmpty(ids)) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        JournalRequest_ jreq = (JournalRequest_) jrequest;
        Stream<TractionId> idStream = Arrays.stream(ids).filter(Objects::nonNull);
        if (jreq.hasIndexEntryTypeFilter()) {
            // Drop IDs of special index entry types that the request didn't ask for.
            idStream = idStream.filter(EntryFilters.getUnrequestedSpecialIndexEntryTypeFilter(this.journalInfo, jreq).toTractionIdPredicate());
        }
        List<TractionId> list = idStream.collect(Collectors.toList());
        try (  
                @SuppressWarnings("resource") // Resource is not a real resource.
                Resource runningTimer = Stats.getEntries.getTimer().start()) {
            
            return this.getEntriesImpl(list, (JournalRequest_) jrequest, exact);
        }
    }
    
    private final List<Entry> getFlattenedThread(TractionId threadMember, CJournalRequest jrequest, boolean includeRoot) 
            throws AuthenticationException, JournalException 
    {
        
        return this.getFlattenedThread(this.getEntry(threadMember, jrequest), jrequest, includeRoot);
    }
    
    /**
     * Sorted newest first, with positions counting down from the list size, so three entries get
     * 3, 2 and 1 and the newest gets 3. The cast requires every element to be an AbstractEntry.
     */
    private final void sortFlattenedThreadAndSetThreadPosition(List<Entry> threadEntries) {
        threadEntries.sort(EntrySort.NEWEST_FIRST_COMPARATOR);
        int order = threadEntries.size();
        for (Entry e : threadEntries) {
            ((AbstractEntry) e).setThreadPosition(order);
            --order;
        }
    }
    
    private final List<Entry> getFlattenedSubThread(TractionId threadMember, CJournalRequest jrequest, boolean includeLocalRoot) 
            throws AuthenticationException, JournalException {
        
        return this.getFlattenedSubThread(this.getEntry(threadMember, jrequest), jrequest, includeLocalRoot);
    }
    
    private final List<Entry> getExpandedCommentsForEntry(Entry rootEntry, CJournalRequest jrequest, boolean includeRoot) {
        // preserve the order returned by the iterators
        Set<Entry> entries = new LinkedHashSet<>();
        if (includeRoot) {
            entries.add(rootEntry);
        }
        this.expandCommentsForEntry(
                rootEntry, 
                this.getRequestForExpandedComments(jrequest), 
                entries);
        
        List<Entry> ret = new ArrayList<>(entries);
        
        // refine the order and lock in thread position order
        this.sortFlattenedThreadAndSetThreadPosition(ret);
        
        return ret;
    }
    
    private final CJournalRequest getRequestForExpandedComments(CJournalRequest jrequest) {
        JournalRequest_ jreq = (JournalRequest_) jrequest.copy();
        jreq.setVolume('c');
        return jreq;
    }
    
    /**
     * Depth-first: each comment is added and its replies are expanded before the next sibling. The
     * recursion depth equals the reply nesting depth, and expansion continues even when the set
     * already held the comment.
     */
    private final void expandCommentsForEntry(Entry localThreadRoot, CJournalRequest jrequest, Set<Entry> ret) {
        CommentThread thread = localThreadRoot.getCommentThread(jrequest);
        Iterator<? extends Entry> comments = thread.getComments();
        while (comments.hasNext()) {
            Entry e = comments.next();
            ret.add(e);
            this.expandCommentsForEntry(e, jrequest, ret);
        }
    }
    
    private final Iterable<? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getRawHistoryEntries(
            TractionId entry, 
            JournalRequest_ jreq) throws EntryOutOfRangeException {
        
        return CollectionsUtil.convertingIterable(
                this.getRawHistoryIds(entry), 
                this.getExactEntryFromTractionIdProvider(jreq));
    }
    
    /**
     * Converts the metadata's history FQIDs for the entry into entry IDs through this journal's
     * atoms. An out-of-range FQID throws EntryOutOfRangeException.
     */
    private final Iterable<TractionId_> getRawHistoryIds(TractionId entry) throws EntryOutOfRangeException {
        return CollectionsUtil.convertingIterable(
                this.journalInfo.meta().getHistoryIds(entry.getFqid()),
                this.journalInfo.atoms()::getEntryId);
    }
    
    private final EntryIterator getTypedEntries(CJournalRequest jrequest, String indexEntryType) {
        return this.getEntries(getTypedEntriesChildRequest((JournalRequest_) jrequest, indexEntryType));
    }
    
    private final EntryIterator getTypedEntries(CJournalRequest jrequest, String indexEntryType, TractionId entryLabelId) {
        return this.getTypedEntries(jrequest, indexEntryType, entryLabelId, false);
    }
    
    private final EntryIterator getTypedEntries(
            CJournalRequest jrequest, String indexEntryType, 
            TractionId entryLabelId,  
            boolean includeUnboundOfSameType) 
    {
        // A label that cannot be read or found gives the empty iterator. If the infix expression
        // fails to parse, a warning is logged and the child request is still queried with only the
        // index type restriction. The optional part of the expression has the form " OR f(<system
        // type>:)".
        JournalRequest_ jreq = getTypedEntriesChildRequest((JournalRequest_) jrequest, indexEntryType);
        if (entryLabelId == null) {
            return this.getEntries(jreq);
        }
        else {
            LabelName entryLabelName = getEntryLabelName(entryLabelId, jreq);
            if (entryLabelName == null) {
                return EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
            // Infix search spec matching the entry label, optionally also
            // entries of the same system type that aren't bound to any entry.
            StringBuilder expressionSpec = new StringBuilder();
            expressionSpec.append(entryLabelName.getRapidSelectorFormat());
            if (includeUnboundOfSameType) {
                expressionSpec.append(" OR f(");
                expressionSpec.append(entryLabelName.getSystemType());
                expressionSpec.append(":)");
            }
            try {
                jreq.addConjunctionOrSetSearch(SdkServiceUtil.createSearchExpressionFromInfix(jrequest, expressionSpec.toString()));
                jreq.setSearchActive(true);
            }
            catch (InvalidSearchException e) {
                Debug.logWarning(Debug.sdk, e, "The infix search expression " + expressionSpec + " does not seem to be valid");
            }
            return this.getEntries(jreq);
        }
    }
    
    private final Icon getIconImpl(String url, CJournalRequest jrequest, boolean shouldRetrieveExternal, 
            boolean shouldCacheExternal) 
    {
        Context context = jrequest.getContext();
        // Order of resolution: standard server icons first, then a file at that path. A file that
        // is not an image gives NO_ICON_FOR_CONTENT_URL, and any exception gives
        // NO_ICON_FOR_OTHER_URL after a warning.
        if (url.charAt(0) == '/') {
            Icon standardIcon = context.getServer().getStandardIcon(url);
            if (standardIcon != null) {
                return standardIcon;
            }
            // URL must represent a file.
            try {
                File file = this.getFile(url, jrequest);
                if (file.isImage()) {
                    return file.getImage(jrequest);
                }
                return NO_ICON_FOR_CONTENT_URL;
            }
            catch (Exception e) {
                Debug.logWarning(Debug.sdk, e, "Can't load icon for URL " + url);
                return NO_ICON_FOR_OTHER_URL;
            }
        }
        else {
            // must be an arbitrary (external) URL
            IconFile externalUrlIconFile = context.getSdkFactory().getIconFileForUrl(context, 
                    url, shouldRetrieveExternal, shouldCacheExternal);
            return new SimpleIcon(externalUrlIconFile);
        }
    }
    
    private final Predicate<Attachment> getAttachmentFilterForEntryFilter(
            CJournalRequest jrequest,
            Set<StandardIteratorWrapperOption> options 
    ) {
        // The entry filter is built from the meta and search filters, plus the duplicate-skip and
        // custom filters that getEntryFilter adds by default, and is applied to each attachment
        // through its owning entry. When no entry filter applies, it returns null.
        Predicate<? super Entry> entryFilter = this.getEntryFilter(
                jrequest, 
                EnumSet.of(
                        StandardIteratorWrapperOption.META_FILTER, 
                        StandardIteratorWrapperOption.SEARCH_FILTER
        ));
        if (entryFilter == null) {
            return null;
        }
        return (attachment) -> entryFilter.test(attachment.getOwningEntry());
    }
    
    private final AttachmentIterator getAttachmentsFromSearchEngine(
            CJournalRequest jrequest, 
            FileRequest<Attachment> fileRequest, 
            SearchEngine<?, ?> engine 
    ) {
        // The derived filter is added to the caller's file request before the query runs, and the
        // same file request then turns the search results into attachments.
        fileRequest.addConjunctionOrSetCustomFilter(
                this.getAttachmentFilterForEntryFilter(
                        jrequest, 
                        EnumSet.of(
                                StandardIteratorWrapperOption.META_FILTER, 
                                StandardIteratorWrapperOption.SEARCH_FILTER
        )));
        return 
                engine
                    .createQuery(
                            jrequest.getContext(), 
                            new AttachmentsSearchQueryParameters(
                                    jrequest, 
                                    fileRequest))
                    .run(jrequest)
                    .getSearchResultIterator()
                    .toAttachmentIterator(jrequest, fileRequest);
    }
    
    private final AttachmentIterator getAttachmentsNative(CJournalRequest jrequest, FileRequest<Attachment> fileRequest) {
        // The custom filter is read before the request changes below, and each entry's attachments
        // are selected with it.
        Predicate<? super Attachment> fileFilter = fileRequest.getCustomFilter();
        JournalRequest_ jreq = ((JournalRequest_) jrequest).createChildRequest();
        // Apply the offset to the attachments rather than to the entries.
        int offset = jreq.getResultsOffset();
        if (offset > 0) {
            fileRequest.setOffset(offset);
            jreq.setResultsOffset(0);
        }
        // Example: with offset 20 and max 50, the file request gets offset 20 and max 30, and the
        // child request gets offset 0 and max -1, so the entry-level query is uncapped.
        int max = jreq.getMaxResults();
        if (max > 0) {
            // Apply offset.
            max -= offset;
            fileRequest.setMaxResults(max);
            // Do not apply max at entry level.
            jreq.setMaxResults(-1);
        }
        int min = jreq.getMinResults();
        if (min > 0) {
            // Do not apply min at entry level.
            jreq.setMinResults(-1);
        }
        // Sort orders 0, 1 and 2 are kept; any other value becomes 2.
        switch (jreq.getSortOrder()) {
            case 0:
            case 1:
            case 2:
                break;
            default: 
                jreq.setSortOrder(2);
                break;
        }
        // Continue after the last attachment of the previous chunk, if one was given.
        String previousChunkLastAttachmentDocumentId = jreq.getPreviousChunkLastResultId();
        TractionId previousChunkLastAttachmentTractionId = AttachmentType.getAttachmentId(
                jreq.getContext()
              , previousChunkLastAttachmentDocumentId
        );
        List<Attachment> continuedFromSameEntryAsLastResult;
        // A null attachment ID means there is no continuation. Otherwise the rest of that entry's
        // attachments are fetched, and the child request's previous-result ID is rewritten to the
        // attachment's FQID as a string for the entry-level query.
        if (previousChunkLastAttachmentTractionId == null) {
            continuedFromSameEntryAsLastResult = null;
        }
        else {
            continuedFromSameEntryAsLastResult = 
                    getAttachmentsContinuedFromSameEntry(
                            jreq,
                            previousChunkLastAttachmentTractionId,
                            max
                    );
            // reset the previous last result ID to the attachment's FQID
            jreq.setPreviousChunkLastResultId(
                    String.valueOf(
                            previousChunkLastAttachmentTractionId.getFqid()));
        }
        Iterable<Attachment> results;
        // When the remaining attachments of the resumed entry already fill the max, no further
        // entries are queried. Only a positive max can be filled this way.
        if (max > 0 && continuedFromSameEntryAsLastResult != null && continuedFromSameEntryAsLastResult.size() >= max) {
            results = continuedFromSameEntryAsLastResult;
        }
        else {
            // This is an Iterable, not a list: each iteration runs getEntries on the child
            // request, takes each entry's attachments through fileFilter, and drops entries with
            // none. Nothing is queried until results are iterated.
            Iterable<Attachment> entry2attachments = () -> {
                Iterator<AttachmentIterator> allResults = 
                    this.getEntries(jreq)
                        .stream()
                        .map((entry) -> entry.getAttachments(fileFilter))
                        .filter(TractionIterator::hasNext)
                        .iterator();
                return Iterators.concat(allResults);
            };
            if (CollectionsUtil.isNullOrEmpty(continuedFromSameEntryAsLastResult)) {
                results = entry2attachments;
            }
            else {
                // The attachments continued from the resumed entry come first, followed by the
                // later entries.
                results = Iterables.concat(continuedFromSameEntryAsLastResult, entry2attachments);
            }
        }
        AttachmentIterator iter = new CollectionAttachmentIterator(results);
        if (max > 0) {
            // The final cap uses the adjusted max, for example 30 in the trace above, and a
            // non-positive max leaves the list uncapped.
            iter = new CapAttachmentIterator(iter, max, jreq);
        }
        return iter;
    }
    
    private final List<Attachment> getAttachmentsContinuedFromSameEntry(
            JournalRequest_ jreq, 
            TractionId previousChunkLastAttachmentTractionId, 
            int max) 
    {
        // Example: an entry has attachments 1 to 5, the last result was 2 and max is 2. The first
        // loop stops at 2, and the second adds 3 and 4. If attachment 2 is missing, as in 1, 3, 4,
        // 5, the first loop adds 3 and stops, and the second adds 4. The result is [3, 4] both
        // times.
        try {
            // Get entry and advance to later attachments.
            Entry entry = jreq
                    .getContext()
                    .getJournal()
                    .getEntry(previousChunkLastAttachmentTractionId.removeItem(), jreq);
            List<Attachment> continued = new ArrayList<>();
            int lastAttachmentNumber = previousChunkLastAttachmentTractionId.getId();
            int added = 0;
            AttachmentIterator attachments = entry.getAttachments();
            while (attachments.hasNext()) {
                Attachment attachment = attachments.next();
                int currentAttachmentNumber = attachment.getTractionId().getId();
                if (currentAttachmentNumber > lastAttachmentNumber) {
                    continued.add(attachment);
                    break;
                }
                else if (currentAttachmentNumber == lastAttachmentNumber) {
                    break;
                }
            }
            // When max is 0 or negative, all remaining attachments are added.
            while (attachments.hasNext() && (max <= 0 || continued.size() < max)) {
                continued.add(attachments.next());
            }
            return continued;
        }
        catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, "Failed to load entry for attachment " + previousChunkLastAttachmentTractionId);
            return ImmutableList.of();
        }
    }
}
