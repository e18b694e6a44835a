/*
 * Declares the inputs a query needs: its name, type and title, how to obtain entry sets,
 * attachments and search results from a sticky and a local journal request, and which entry or IDs
 * are in focus for single-entry lookups. It also declares label, author and collection filters,
 * flags for milestones, thread roots and inactive threads, and logging hooks for warnings and
 * failed single loads. Its one default method picks the first ID from getTractionIds.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.search.QueryResult;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.SequencedSet;
import java.util.Set;

@Beta
public interface StandardQueryParameters {
    String getName();
    String getType();
    String getCustomEntriesType();
    String getTitle();
    EntrySet getEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq) throws AuthenticationException, JournalException;
    AttachmentIterator getAttachments(CJournalRequest stickyJreq, JournalRequest localJreq, FileRequest<Attachment> attachmentsRequest);
    QueryResult<?,?> getSearchQueryResult(CJournalRequest stickyJreq, JournalRequest localJreq);
    SearchResultIterator<?> getCurrentSearchResultsIterator();
    SequencedSet<? extends TractionId> getTractionIds();
    /**
     * Returns null when getTractionIds gives null or an empty set, otherwise the first element in
     * the set's encounter order; for example, ids {A, B} yield A.
     */
    default TractionId getFirstOrOnlyTractionId() {
        SequencedSet<? extends TractionId> ids = getTractionIds();
        if (CollectionsUtil.isNullOrEmpty(ids)) {
            // false alarm.. we don't have it
            return null;
        } else {
            return ids.getFirst();
        }
    }
    String getMessageId();
    boolean forceRefreshSingleEntry();
    /**
     * StickyJournalRequestModifications declares a non-deprecated skipComments with the same
     * signature, so a class implementing both interfaces satisfies both with one method.
     */
    @Deprecated boolean skipComments();
    PageName getPageName();

    Entry getCurrentEntry();
    Entry getOwnerEntry();
    Entry getOwnedEntry();
    Entry getRelatedFocusEntry();

    TractionId getCurrentEntryId();
    TractionId getOwnerEntryId();
    TractionId getOwnedEntryId();
    TractionId getRelatedFocusId();

    boolean getIncludeUnboundMilestones();
    String getDocumentId();
    boolean getIncludeThreadRoot();
    boolean getLabelNames(Project currentProject, ArrayList<LabelName> labels, StringBuilder defaultLabels);
    void getDefaultLabelNames(Project currentProject, ArrayList<LabelName> identifiedLabels, StringBuilder strings);
    Set<User> getAuthors();
    Set<? extends TractionId> getTractionIdsForMulti();
    CIdCollection getCollection();
    boolean getIncludeInactiveThreads();
    TractionUrlGenerator getRchronRequestUrlGenerator(TractionUrlGenerator urlgen, CJournalRequest stickyJreq, CJournalRequest localJreq);
    String getRchronRequestEntriesUrlType();
    void logRequiredMissingObjectWarning(Class<?> objectclass);
    void logFailureToLoadSingle(Exception exception, TractionId tid, QueryBuilder.SingleEntryType singleEntryType);
    void logInfo(Exception exception, String message);
    void logWarning(Exception exception, String message);

}
