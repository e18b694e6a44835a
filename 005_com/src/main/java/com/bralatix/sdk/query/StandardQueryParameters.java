/*
 * Declares the parameters a query supplies: its name, type and title, the entries, attachments and
 * search results it yields, the current entry context, label names, authors and request URLs.
 * Several fetch methods take a sticky and a local journal request together. The current goal,
 * milestone, task and related focus are offered both as loaded entries and as ids. Implementations
 * also receive logging callbacks for failures and warnings.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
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

import java.util.ArrayList;
import java.util.Set;

@Beta
public interface StandardQueryParameters {
    String getName();
    String getType();
    String getCustomEntriesType();

    String getTitle();

    EntrySet getEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq);

    /**
     * Unlike getEntrySet, the local request here and in getSearchQueryResult is a plain
     * JournalRequest, not a CJournalRequest.
     */
    AttachmentIterator getAttachments(CJournalRequest stickyJreq, JournalRequest localJreq, FileRequest<Attachment> attachmentFileRequest);

    QueryResult<?, ?> getSearchQueryResult(CJournalRequest stickyJreq, JournalRequest localJreq);

    SearchResultIterator<?> getCurrentSearchResultsIterator();

    TractionId[] getTractionIds();

    String getMessageId();

    boolean forceRefreshSingleEntry();

    /**
     * Marked deprecated by its annotation.
     */
    @Deprecated
    boolean skipComments();

    PageName getPageName();

    /**
     * Each of these entry accessors has a matching id accessor below.
     */
    Entry getCurrentEntry();
    Entry getCurrentGoalEntry();
    Entry getCurrentMilestoneEntry();
    Entry getCurrentTaskEntry();
    Entry getRelatedFocusEntry();
    TractionId getCurrentEntryId();
    TractionId getCurrentGoalId();
    TractionId getCurrentMilestoneId();
    TractionId getCurrentTaskId();
    TractionId getRelatedFocusId();

    boolean getIncludeUnboundMilestones();
    String getDocumentId();

    boolean getIncludeThreadRoot();

    /**
     * Label names go into the caller's out_buffer and messages into err_buffer. This variant
     * returns a boolean, while getDefaultLabelNames returns nothing.
     */
    boolean getLabelNames(Project project, ArrayList<LabelName> out_buffer, StringBuilder err_buffer);
    void getDefaultLabelNames(Project project, ArrayList<LabelName> out_buffer, StringBuilder err_buffer);

    Set<User> getAuthors();

    TractionId[] getTractionIdsForMulti();

    CIdCollection getCollection();

    boolean getIncludeInactiveThreads();

    /**
     * Takes an existing generator plus both journal requests and returns a generator.
     */
    TractionUrlGenerator getRchronRequestUrlGenerator(
            TractionUrlGenerator urlGenerator, CJournalRequest stickyJreq, CJournalRequest localJreq);
    String getRchronRequestEntriesUrlType();

    void logRequiredMissingObjectWarning(Class<?> objectClass);
    /**
     * Receives the id that failed to load and its single-entry type.
     */
    void logFailureToLoadSingle(Exception e, TractionId oid, QueryBuilder.SingleEntryType singleType);
    void logInfo(Exception e, String message);
    void logWarning(Exception e, String message);
}
