/*
 * Declares the lookups a journal offers: single documents, entries, attachments, files and page
 * names, and sets of entries, label usage and activity, page-name operations, users, icons and
 * reports. Nearly every method takes a CJournalRequest or a Context that scopes the query. Single
 * lookups declare checked AuthenticationException together with either JournalException or
 * DocumentLoadFailedException. Many set queries return typed iterators with no checked exceptions,
 * so callers handle failure differently for the two groups.
 */
package core.traction.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface JournalImpl {

        /**
         * The only member besides getLabels that takes no arguments.
         */
        public String                   getName                 ();

        // Random Access Elements

        public Document                 getDocument             (String docName, CJournalRequest jrequest)
                        throws AuthenticationException, DocumentLoadFailedException;

        public Document                 getDocument             (SearchResult<?> searchResult, CJournalRequest jrequest)
                        throws AuthenticationException, DocumentLoadFailedException;

        /**
         * getEntry accepts a TractionId, a SearchResult, a string id or a Reference. The
         * three-argument form adds a String-to-String options map, and every overload declares
         * AuthenticationException and JournalException.
         */
        public Entry                    getEntry                (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public Entry                    getEntry                (SearchResult<?> searchResult, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public Entry                    getEntry (
                        TractionId id,
                        CJournalRequest jrequest,
                        Map <String, String> options)
                throws AuthenticationException, JournalException;

        /**
         * The exact variants take a TractionId or a Reference and declare the same exceptions as
         * getEntry.
         */
        public Entry                    getExactEntry           (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public Entry                    getEntry                (String strid, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public Entry                    getEntry                (Reference ref, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public Entry                    getExactEntry           (Reference ref, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        /**
         * Returns an EntryIterator for one id, and unlike the entry-set queries it declares the
         * checked lookup exceptions.
         */
        public EntryIterator            getHistory              (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;


        // Entry Sets

        public EntryIterator            getEntries              (CJournalRequest jrequest);

        public EntryIterator            getEntries              (
                        Collection<? extends TractionId> entryIds, CJournalRequest jrequest);

        public EntryIterator            getExactEntries         (
                        Collection<? extends TractionId> entryIds,
                        CJournalRequest jrequest);

        public EntryIterator            getLabeledEntries       (LabelName label, CJournalRequest jrequest);

        public EntryIterator            getLabeledEntries       (Collection<? extends LabelName>   labels, CJournalRequest jrequest);

        /**
         * Narrows a label selection by a Label.Status value.
         */
        public EntryIterator            getLabelChangedEntries  (
                        Collection<? extends LabelName>   labels,
                        Label.Status labelStatus,
                        CJournalRequest jrequest);

        public EntryIterator            getEntries              (LabelsQuery query, CJournalRequest jrequest);

        /**
         * The only entry-set query declaring SearchFailedException.
         */
        public EntryIterator            getEntriesWithSections  (CJournalRequest jrequest) throws SearchFailedException;

        public EntryIterator            getProjectRoots         (Project proj, CJournalRequest jrequest);

        /**
         * Unlike most queries here, the request comes first and the EntryClass second.
         */
        public EntryIterator getTemplates (
                CJournalRequest jrequest,
                EntryClass entryClass);

        /**
         * The getLabelUsage overloads differ only in what selects labels: nothing, a label
         * collection, a LabelGroup or a LabelsQuery. All take a Set of UsageQueryOption last; the
         * request comes first when nothing else selects.
         */
        public LabelUsageIterator       getLabelUsage           (CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelUsageIterator               getLabelUsage           (Collection<? extends LabelName> labels,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelUsageIterator               getLabelUsage           (LabelGroup lg,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelUsageIterator               getLabelUsage           (LabelsQuery query,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        /**
         * This overload returns a GlobalLabelUsageIterator over the given projects, filtered by a
         * name string.
         */
        public GlobalLabelUsageIterator getLabelUsage (
                                                        CJournalRequest jrequest,
                                                        Collection<? extends Project> projects,
                                                        String nameFilter,
                                                        Set <UsageQueryOption> uqo);

        public ProjectUsageIterator     getProjectUsage         (CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        /**
         * getLabelActivity offers the same four selector forms as getLabelUsage, with the same
         * option set.
         */
        public LabelActivityIterator    getLabelActivity        (CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelActivityIterator    getLabelActivity        (Collection<? extends LabelName> labels,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelActivityIterator    getLabelActivity        (LabelGroup lg,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);

        public LabelActivityIterator    getLabelActivity        (LabelsQuery query,
                                                                                                                         CJournalRequest jrequest,
                                                                                                                         Set <UsageQueryOption> uqo);
        /**
         * Takes neither a request nor a Context.
         */
        public LabelNameSet             getLabels               ();

        /**
         * Users are scoped by a Context rather than a CJournalRequest. getAdminUsers carries
         * Guava's Beta mark, which flags it as open to change.
         */
        public UserSet                  getUsers                (Context context);
        @Beta
        public UserSet getAdminUsers (Context context);

        /**
         * Attachments declare DocumentLoadFailedException like documents, not JournalException
         * like entries.
         */
        public Attachment               getAttachment           (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, DocumentLoadFailedException;

        public Attachment               getAttachment           (SearchResult<?> searchResult, CJournalRequest jrequest)
                        throws AuthenticationException, DocumentLoadFailedException;

        public EntryIterator            getUpdated              (CJournalRequest jrequest);

        public EntryIterator            getActiveThreads        (CJournalRequest jrequest);

        /**
         * Paired opposite filters (published, rejected, locked and their negations); each takes
         * only the request.
         */
        public EntryIterator            getPublished            (CJournalRequest jrequest);

        public EntryIterator            getUnpublished          (CJournalRequest jrequest);

        public EntryIterator            getRejected             (CJournalRequest jrequest);

        public EntryIterator            getUnrejected           (CJournalRequest jrequest);

        public EntryIterator            getLocked               (CJournalRequest jrequest);

        public EntryIterator            getUnlocked             (CJournalRequest jrequest);

        /**
         * A page name is found either by project and name or by a numeric long id, with no checked
         * exceptions.
         */
        public PageName                 getPageName             (Project proj, String name, CJournalRequest jrequest);

        public PageName                 getPageName             (long id, CJournalRequest jrequest);

        /**
         * The only page-name queries declaring AuthenticationException.
         */
        public PageNameOperationIterator        getPageNameHistory (PageName pn, CJournalRequest jrequest)
                        throws AuthenticationException;

        public PageNameOperationIterator        getPageNameIdHistory            (PageName pn, CJournalRequest jrequest)
                        throws AuthenticationException;

        /**
         * Add, rename and remove operations have their own iterator types, while
         * getAllPageOperations returns the shared PageNameOperationIterator.
         */
        public AddPageNameIterator               getAddedPageOperations          (CJournalRequest jrequest);

        public RenamePageNameIterator    getRenamedPageOperations        (CJournalRequest jrequest);

        public RemovePageNameIterator    getRemovedPageOperations        (CJournalRequest jrequest);

        public PageNameOperationIterator        getAllPageOperations            (CJournalRequest jrequest);

        public PageNameIterator         getAllPageNames                 (CJournalRequest jrequest);

        public PageNameIterator         getAssignedPageNames    (CJournalRequest jrequest);

        public PageNameIterator         getUnassignedPageNames  (CJournalRequest jrequest);

        public PageNameIterator         getOrphanedPageNames    (CJournalRequest jrequest);

        /**
         * Takes the request first, then the search name, a result cap and the wholeWords and name2
         * flags.
         */
        public PageNameIterator         findPageNames                   (CJournalRequest jrequest,String name, int maxResults, boolean wholeWords, boolean name2);

        public EntryIterator            getReferencesToPageName (PageName pn, CJournalRequest jrequest);

        public EntryIterator            getAddedPages           (CJournalRequest jrequest);

        public EntryIterator            getRenamedPages         (CJournalRequest jrequest);

        public EntryIterator            getOrphanedPages                (CJournalRequest jrequest);

        /**
         * Returns a plain Iterator of CalendarCount, filtered by a string, rather than an SDK
         * iterator type.
         */
        public Iterator <CalendarCount> getCalendarActivity     (CJournalRequest jrequest, String filter);

        public ProjectActivity          getProjectActivity      (CJournalRequest jrequest);

        public EntryIterator            getThreadEntries        (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        /**
         * The with_self overloads add a flag to the thread queries; all four declare
         * AuthenticationException and JournalException.
         */
        public EntryIterator            getThreadEntries        (TractionId id, CJournalRequest jrequest, boolean with_self)
                        throws AuthenticationException, JournalException;

        public EntryIterator            getSubThreadEntries     (TractionId id, CJournalRequest jrequest)
                        throws AuthenticationException, JournalException;

        public EntryIterator            getSubThreadEntries     (TractionId id, CJournalRequest jrequest, boolean with_self)
                        throws AuthenticationException, JournalException;

        public EntryIterator            getGoals                (CJournalRequest jrequest);

        public EntryIterator            getMilestones           (CJournalRequest jrequest);

        public EntryIterator            getTasks                (CJournalRequest jrequest);

        public EntryIterator            getEvents               (CJournalRequest jrequest);

        /**
         * These queries take an entry's TractionId as tid and return entries linked to it.
         */
        public EntryIterator            getOwnedEntries         (TractionId tid, CJournalRequest jrequest);

        /**
         * Returns a single Entry for a named field, while getOwningEntries returns every match as
         * an iterator.
         */
        public Entry getOwningEntry (
                        TractionId tid,
                        CJournalRequest jrequest,
                        String fieldname);

        public EntryIterator getOwningEntries (
                        TractionId tid,
                        CJournalRequest jrequest,
                        String fieldname);

        /**
         * The all flag is only on the milestone variant.
         */
        public EntryIterator getOwnedMilestones (
                        TractionId tid,
                        CJournalRequest jrequest, boolean all);

        public EntryIterator            getOwnedTasks           (TractionId tid, CJournalRequest jrequest);

        public EntryIterator            getOwnedEvents          (TractionId tid, CJournalRequest jrequest);

        public EntryIterator            getRelatedGoals         (TractionId tid, CJournalRequest jrequest);

        public EntryIterator            getRelatedMilestones    (TractionId tid, CJournalRequest jrequest);

        public EntryIterator            getRelatedEntries       (TractionId tid, CJournalRequest jrequest);

        public EntryIterator getProxyEntries (
                        Proxy proxy,
                        CJournalRequest jrequest);

        /**
         * Scoped by both a Context and a User.
         */
        public IdCollectionSet          getIdCollections        (Context context, User user);

        /**
         * Takes an existing EntryIterator and returns an EntryIterator under the given request.
         */
        public EntryIterator            wrapEntryIterator       (EntryIterator entries, CJournalRequest jrequest);

        public File                     getFile                 (String filename, CJournalRequest jrequest)
                        throws AuthenticationException, DocumentLoadFailedException;

        /**
         * getFile by filename or SearchResult declares the same exceptions as getDocument.
         */
        public File                     getFile (
                        SearchResult<?> searchResult,
                        CJournalRequest jrequest)
                throws AuthenticationException, DocumentLoadFailedException;

        /**
         * Needs only a Context and declares only AuthenticationException.
         */
        public FileRef getFileRef (String filename, Context context)
                throws AuthenticationException;

        /**
         * <p>Query for attachments matching the given file request.</p>
         */
        @Beta
        public AttachmentIterator getAttachments (
                FileRequest<Attachment> freq);

        /**
         * The flags choose the large form and whether a theme class is used.
         */
        @Beta
        public Icon getIcon (
                String iconName, CJournalRequest jreq, boolean largeIcon,
                boolean useThemeClass);

        @Beta
        public CIdCollection getIdCollection (Context ctx, String friendlyName);

        /**
         * Returns an EntrySet for the given user, not an iterator.
         */
        @Beta
        public EntrySet getWorklist (CJournalRequest jreq, User user);

        /**
         * Returns ids as Longs for a ListContext and declares AuthenticationException.
         */
        @Beta
        public List <Long> getListOrder (
                Context ctx, ListContext listContext)
        throws AuthenticationException;

        /**
         * The first and last entry dates are queried per Project under a Context.
         */
        public Date getFirstEntryDate (Context ctx, Project proj);

        public Date getLastEntryDate (Context ctx, Project proj);

        /**
         * Takes the nested CJournalRequest.EntryRefreshParameters and returns RefreshResults of
         * Entry.
         */
        @Beta
        public RefreshResults <Entry> computeEntryRefreshResults (
                        CJournalRequest.EntryRefreshParameters params);

        /**
         * Both report builders take a StandardTabularReportFormat and a set of their own Column
         * type, and declare AuthenticationException.
         */
        @Beta
        public TabularUsersReport getBasicUsersReport (
                        Context ctx,
                        StandardTabularReportFormat fmt,
                        Set <TabularUsersReport.Column> cols)
        throws AuthenticationException;

        @Beta
        public TabularProjectsReport getBasicProjectsReport (
                Context ctx,
                StandardTabularReportFormat fmt,
                Set <TabularProjectsReport.Column> cols)
        throws AuthenticationException;
}
