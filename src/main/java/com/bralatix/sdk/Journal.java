package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcUtil;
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
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Represents an Traction journal that can be used for reading data from 
 *  or for posting data to.  A journal instance is basically a means for getting and listing 
 *  things like entries, projects, and users.  Individual entity requests
 *  for entries, etc. are governed by a journal request object, which
 *  itself can define a context, timezone, and a variety of limits
 *  that regulate the query.
 */
public interface Journal {

    /**
     *  Placeholder icon used when no icon can be found for a content URL.
     */
    Icon NO_ICON_FOR_CONTENT_URL = new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT));

    /**
     *  Placeholder icon used when no icon can be found for any other URL.
     */
    Icon NO_ICON_FOR_OTHER_URL = new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.OTHER));
    
    /**
     *  Returns the display name of the journal.
     *  @return Returns the display name of the journal.
     */
    String getName();

    /**
     *  Returns a document object corresponding to the given url for this journal.
     *  @param url The url to be redirected to.
     *  @param journalRequest The request object.
     *  @return An Document for the given redirect url.
     *  @throws com.bralatix.sdk.AuthenticationException if the username and password
     *          in are not valid.
     *  @throws DocumentLoadFailedException Thrown if the redirect url cannot be loaded.
     */
    Document getDocument(String url, CJournalRequest journalRequest) throws AuthenticationException,
            DocumentLoadFailedException;
    
    /**
     *  Returns a document object corresponding to the given search result for this journal.
     *  @param searchResult The url search result to be redirected to.
     *  @param journalRequest The request object.
     *  @return An Document for the given redirect url.
     *  @throws com.bralatix.sdk.AuthenticationException if the username and password
     *          in are not valid.
     *  @throws DocumentLoadFailedException Thrown if the redirect url cannot be loaded.
     */
    Document getDocument(SearchResult<?> searchResult, CJournalRequest journalRequest) throws AuthenticationException,
            DocumentLoadFailedException;
    
    /**
     *  Returns the Entry object corresponding to the given entry id for this journal.
     *  This API call will retrieve a "set" of entries and return the main entry
     *  that is referenced by entryId (this is for proxies).
     *  @param entryId The entry id to be retrieved.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry id.
     *  @throws AuthenticationException if the username and password
     *          in are not valid.
     *  @throws JournalException Thrown if the redirect url cannot be loaded.
     */
    Entry getEntry(TractionId entryId, CJournalRequest journalRequest) throws AuthenticationException,
            JournalException;
    
    /**
     *  Returns the Entry object corresponding to the given search result for this journal.
     *  This API call will retrieve a "set" of entries and return the main entry
     *  that is referenced by entryId (this is for proxies).
     *  @param searchResultWithEntryLink The entry-link'ed search result to be retrieved.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry result.
     *  @throws AuthenticationException if the username and password
     *          in are not valid.
     *  @throws  JournalException Thrown if the redirect url cannot be loaded.
     */
    Entry getEntry(SearchResult<?> searchResultWithEntryLink, CJournalRequest journalRequest) throws AuthenticationException,
            JournalException;
    
    /**
     *  Returns the Entry object corresponding to the given entry id for this journal.
     *  This API call will retrieve a "set" of entries and return the main entry
     *  that is referenced by entryId (this is for proxies).
     *  @param entryId The entry id to be retrieved.
     *  @param journalRequest The request object.
     *  @param options Connection options passed through to the
     *         request.
     *  @return An Entry for the given entry id.
     *  @throws AuthenticationException if the username and password
     *          in are not valid.
     *  @throws JournalException Thrown if the redirect url cannot be loaded.
     */
    Entry getEntry(TractionId entryId, CJournalRequest journalRequest, 
                   Map<String, String> options) throws AuthenticationException,
            JournalException;
    
    
    /**
     *  Returns the Entry object corresponding to the entry id but will
     *  not handle proxies or send the full set.  Depending on how the 
     *  underlying system and API point is setup, this will allow the
     *  entry to be resolved even if it's an orphan.
     *  
     *  @param entryId The entry id to be retrieved.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry id.
     *  @throws AuthenticationException if the username and password
     *          in are not valid.
     *  @throws JournalException Thrown if the redirect url cannot be loaded.
     */
    Entry getExactEntry(TractionId entryId, CJournalRequest journalRequest) throws AuthenticationException,
                                                                                   JournalException;
    
    /**
     *  Returns the Entry object corresponding to the given entry name for this journal.
     *  @param name The entry name to be retrieved.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry name.
     *  @throws AuthenticationException if the username and password
     *          in are not valid.
     *  @throws JournalException Thrown if the redirect url cannot be loaded.
     */
    Entry getEntry(String name, CJournalRequest journalRequest) throws AuthenticationException,
            JournalException;
    
    /**
     *  Returns the Entry object corresponding to the given entry reference for this journal.
     *  @param reference a Reference that holds a comment entry, incident id, project id,
     *      and a thread root name.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry reference.
     *  @throws AuthenticationException if the username and password
     *          are not valid.
     *  @throws JournalException Thrown if the entry cannot be loaded.
     */
    Entry getEntry(Reference reference, CJournalRequest journalRequest) throws AuthenticationException,
                                                                               JournalException;
    
    /**
     *  Returns the exact Entry object described by the given entry reference 
     *  for this journal.  This is like getExactEntry() but for references.
     *  
     *  @param reference a Reference that holds a comment entry, incident id, project id,
     *      and a thread root name.
     *  @param journalRequest The request object.
     *  @return An Entry for the given entry reference.
     *  @throws AuthenticationException if the username and password
     *          are not valid.
     *  @throws JournalException Thrown if the entry cannot be loaded.
     */
    Entry getExactEntry(Reference reference, CJournalRequest journalRequest) throws AuthenticationException,
                                                                                    JournalException;
    
    /**
     *  Returns an EntryIterator for the given entry ID. The returned iterator
     *  will contain all revision entries for the given entry id, and
     *  will be filtered based on the journal context.
     *  @param entryId The entry id that will be used to lookup the revisions.
     *  @param journalRequest  The request object.
     *  @return An EntryIterator that can be used to iterate through all
     *          revisions within this journal.
     *  @throws AuthenticationException if the username and password parameters
     *          in the journal context are incorrect.
     */
    EntryIterator getHistory(TractionId entryId, CJournalRequest journalRequest) throws AuthenticationException,
            JournalException;
    
    /**
     *  Returns all entries based on the given journal request parameters.
     *  @param journalRequest The request object.
     *  @return An EntryIterator for all entries.
     */
    EntryIterator getEntries(CJournalRequest journalRequest);
     
    /**
     *  Returns all entries in the journal, filtered
     *  by the given entry ID's, using the given reference dates
     *  for timezone comparisions. 
     *  @param entryIds The collection of entry ids to be filtered on.
     *  @param journalRequest the request object.
     *  @return An EntryIterator for the given entry id.
     */
    EntryIterator getEntries(Collection<? extends TractionId> entryIds, CJournalRequest journalRequest);
    
    /**
     *  Returns all entries in the journal, filtered
     *  by the given entry ID's, using the given reference dates
     *  for timezone comparisions. 
     *  @param entryIds The collection of entry ids to be filtered on.
     *  @param journalRequest the request object.
     *  @return An EntryIterator for the given entry id.
     */
    EntryIterator getExactEntries(Collection<? extends TractionId> entryIds, CJournalRequest journalRequest);
    
    /**
     *  Returns all labeled entries in the journal, filtered
     *  by the given label name.
     *  @param labelName the label name to filter on.
     *  @param journalRequest the request object.
     *  @return an EntryIterator for the given label name.
     */
    EntryIterator getLabeledEntries(LabelName labelName, CJournalRequest journalRequest);
    
    /**
     *  Returns all labeled entries in the journal, filtered
     *  by the given label names.
     *  @param labelNames The collection of label names.
     *  @param journalRequest the request object.
     *  @return an EntryIterator for the given label names.
     */
    EntryIterator getLabeledEntries(Collection<? extends LabelName> labelNames, CJournalRequest journalRequest);
    
    /**
     * Returns all entries with these label names newer than the given date,
     * including versions later than that date.
     * 
     * @param labelNames the list of label names
     * @param journalRequest the request object.
     * @param reference the label status to match
     * @return an EntryIterator
     */
    EntryIterator getLabelChangedEntries(Collection<? extends LabelName> labelNames, Label.Status reference, CJournalRequest journalRequest);

    /**
     *  Returns a list of all entries that match the labels query based on the label, truth,
     *  and qualifying labels using the given ID's.  The truth and qualifying labels 
     *  are optional and ignored if null.
     *  @param query The label query to match against.
     *  @param journalRequest  The journal request object.
     *  @return An EntryIterator that can be used
     *          to iterate through the collection of entries that have
     *          been labeled with the target label and qualified with
     *          the qualifying labels and the truth value.
     **/
    EntryIterator getEntries(LabelsQuery query, CJournalRequest journalRequest);

    /**
     * Returns a list of entries with sections defined; gathers them based on 
     * a cached full-text search of sections.
     * Typically used to compute the entries on a journal frontpage.
     * 
     * @param journalRequest the journal request that holds parameters for this search
     * @return An EntryIterator that can be used
     *          to iterate through the collection of entries that have sections
     *          defined.
     */
    EntryIterator getEntriesWithSections(CJournalRequest journalRequest) throws SearchFailedException;
    
    /**
     *  Returns all the entries (aka Project Threads) that have the proper
     *  context/label metadata to be identified as a root of a project.
     *  
     *  @param project the project to be matched
     *  @param journalRequest the request object.
     *  @return An EntryIterator for the root entries for the give project
     */
    EntryIterator getProjectRoots(Project project, CJournalRequest journalRequest);
    
    /**
     *  Returns all entries that are identified as being templates, 
     *  based on the context/label template:[scope].
     *  @param journalRequest the request object.
     *  @param entryClass the entry class type (milestone, etc) for this particular template
     *  @return an EntryIterator for all entries identified as templates based on the
     *          journal context and the given template type.
     */
    EntryIterator getTemplates(CJournalRequest journalRequest, EntryClass entryClass);
    
    /**
     *  Returns a label usage iterator of all the labels
     *  in the journal, filtered by the timestamps in the journal
     *  request. The returned list will be represented by
     *  a LabelUsage object, which is a tuple that lists
     *  the number of times the label appears (usage), and
     *  the  date that the label was last used.
     *  
     *  <p>This will return root entries by default.</p>  
     *  @param journalRequest  The request object.
     *  @param options Map that holds extra options on how to treat the data.
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     *
     *  @return A LabelUsageIterator that the caller can use
     *          to walk across all labels that match the given 
     *          filter.
     */
    LabelUsageIterator getLabelUsage(CJournalRequest journalRequest, Set<UsageQueryOption> options);

    /**
     *  Returns a label usage iterator of the given set of labels
     *  in the journal, filtered by the label names and the timestamps 
     *  in the journal request. The returned list will be represented by
     *  a LabelUsage object, which is a tuple that lists
     *  the number of times the label appears (usage), and
     *  the  date that the label was last used.
     *  <p>This will return root entries by default.</p>  
     *  @param labelNames the collection of label names to be matched
     *  @param journalRequest  The journal request parammeters
     *  @param options Map that holds extra options on how to treat the data.  
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     *
     *  @return A LabelUsageIterator that the caller can use
     *          to walk across all labels that match the given 
     *          filter.
     */
    LabelUsageIterator getLabelUsage(Collection<? extends LabelName> labelNames, CJournalRequest journalRequest, Set<UsageQueryOption> options);

    /**
     * Returns a LabelUsageIterator that queries usage counts for the names in the group.
     * 
     * @param group the group that holds the label names
     * @param journalRequest  The journal request parammeters
     * @param options Map that holds extra options on how to treat the data.
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     * @return a LabelUsageIterator that the caller can use to iterate across the
     * usage counts for the group of labels
     */
    LabelUsageIterator getLabelUsage(LabelGroup group, CJournalRequest journalRequest, Set<UsageQueryOption> options);
    
    /**
     * Filters the usage of labels based on the given label names and the date filters
     * on the given journalrequest. 
     * <p>This method allows the caller to fine-tune the usage query based on the 
     * journal request that normally prevents moving across journal requests (usually
     * when getting label usage across multiple journals).</p>
     * 
     * @param journalRequest  the given journal request instance that has the revision parameter
     * @param queryContextProjects the collection of projects that can be used to bias the query
     * @param labelType the given label type (e.g., topic, content, etc.)
     * @return a GlobalLabelUsageIterator object.
     */
    GlobalLabelUsageIterator getLabelUsage(CJournalRequest journalRequest, Collection<? extends Project> queryContextProjects, String labelType, Set<UsageQueryOption> options);
    
    /**
     *  Returns a list of projects that 
     *  have been assigned to at least one entry, including
     *  entries of projects that aren't themselves entries.
     *  The returned list will contain a ProjectUsage
     *  object that identifies how many times a project
     *  has been assigned to entries and the the date the project
     *  was last used on an entry.
     *  
     *  <p>This will return root entries by default.</p>
     *  @param journalRequest rejournal request object as construction parameters
     *  
     *  @param options Map that holds extra options on how to treat the data.
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     *
     *  @return A ProjectUsageIterator that can be used by the caller
     *          to walk through the collection of projects are the given
     *          filter criteria.
     */
    ProjectUsageIterator getProjectUsage(CJournalRequest journalRequest, Set<UsageQueryOption> options);

    /**
     *  This is a "getLabelUsage()"-like API call where the caller
     *  specify a journal request that allows for timezones and dates to 
     *  be specified as well.  This API call will return a label usage iterator 
     *  that contains all of the labels in the journal, filtered by the given 
     *  date parameters.  The returned list will be represented by a LabelActivity 
     *  object, which is a tuple that lists the number of times the label appears 
     *  and how often it's been used IN the filter provided, as well as the 
     *  date that the label was last used.
     *  
     *  <p>This will return root entries by default.</p>
     *  @param journalRequest rejournal request object as construction parameters
     *  @param options Map that holds extra options on how to treat the data.
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     *
     *  @return A LabelUsageIterator that the caller can use
     *          to walk across all labels that match the given filter.
     */
    LabelActivityIterator getLabelActivity(CJournalRequest journalRequest, Set<UsageQueryOption> options);
    
    /**
     *  Returns
     *  the counts for a particular set of labels that match the given 
     *  date range, filter parameters.  This may be preferable if the caller
     *  is rendering a UI that needs full control over ordering.
     *  This is like getLabelActivity()
     *  but only for a set of labels.
     *  <p>This will return root entries by default.</p>  
     *  @param labelNames the list of labels to be searched for
     *  @param journalRequest  The journal request parammeters
     *  
     *  @param options Map that holds extra options on how to treat the data.
     *     LabelUsageIterator.COUNT_WORK_ENTRIES - if set, only work entries will
     *     be counted.
     *  @return A LabelActivityIterator that the caller can use
     *          to walk across all labels that match the name and the given filter.
     */
    LabelActivityIterator getLabelActivity(Collection<? extends LabelName> labelNames,
                                        CJournalRequest journalRequest, Set<UsageQueryOption> options);
    
    /**
     * Queries label activity based on the given parameter.
     * @param group the label group based on the label names
     * @param journalRequest  the journal request that holds the request parameters
     * @param options filter parameters
     * @return the LabelActivityIterator for the query parameters
     */
    LabelActivityIterator getLabelActivity(LabelGroup group, CJournalRequest journalRequest, Set<UsageQueryOption> options);
    
    /**
     * Returns a JournalProperties object representing all the journal-level
     * properties of the SDK Journal (as opposed to the SDK JournalRequest
     * object which represents session-specific and search-specific properties).
     * @return the properties object representing all journal-wide properties of this journal
     */
    JournalProperties getJournalProperties();

    /**
     *  Returns a list of all labels in the journal.
     *  @return A LabelNameSet that can be used to query the collection of labels in the journal.
     */
    LabelNameSet getLabels();

    /**
     *  Returns a list of all users in the journal.
     *  
     *  <p>For more detailed fetch options, please refer to <code>UserListRequest</code> class
     *  and <code>List.getUserList()</code></p>
     * 
     *  @return a UserSet that can be used to query the collection of users in the journal.
     */
    UserSet getUsers();
    
    /**
     *  Returns a list of all users in the journal with admin privs.
     *  @return a UserSet that can be used to query the collection of users who
     *          have the global "admin" privileges in this journal.
     */
    @Beta
    UserSet getAdminUsers();

    /**
     *  Returns the first revision date of the journal.
     */
    Date getFirstEntryDate();

    /**
     *  Returns the first revision date of the first entry of in the given Project.
     */
    Date getFirstEntryDate(Project project);

    /**
     *  Returns the last revision date of the journal.
     */
    Date getLastEntryDate();

    /**
     *  Returns the last revision date of the last entry of in the given Project.
     */
    Date getLastEntryDate(Project project);
    
    /**
     *  Returns the attachment object corresponding to the entryId passed in as a param.
     *  @return a attachment object corresponding to entryId
     *  @throws DocumentLoadFailedException if document is not valid.
     *  @throws AuthenticationException if the username and password parameters
     *          in the journal context are incorrect.
     */
    Attachment getAttachment(TractionId entryId, CJournalRequest journalRequest) throws AuthenticationException,
            DocumentLoadFailedException;
    
    /**
     *  Returns the attachment object corresponding to the search result passed in as a param.
     *  @param searchResult The search result (must encode attachment or file url)
     *  @param journalRequest The journal request
     *  @return a attachment object corresponding to entryId
     *  @throws DocumentLoadFailedException if document is not valid.
     *  @throws AuthenticationException if the username and password parameters
     *          in the journal context are incorrect.
     */
    Attachment getAttachment(SearchResult<?> searchResult, CJournalRequest journalRequest) throws AuthenticationException,
            DocumentLoadFailedException;

    /**
     *  Returns a collection of Entry objects of all of the entries that
     *  have been update using the given journal request.
     *  @param journalRequest the journal request that will be used to filter the results
     *  @return an EntryIterator that allows a caller to walk across all entries
     *          that have been updated during the time between the
     *          revision and begintime in the journal request object.
     */
    EntryIterator getUpdated(final CJournalRequest journalRequest);

    /**
     *  Returns an EntryIterator representing the journal's current
     *  active threads.
     *  
     *  An active thread is defined as a root entry in the journal
     *  whose lastchanged time  (the time that another comment 
     *  entry was last added to the tree) is newest (sorted in descending order).
     *  @param journalRequest the journal request defining the search parameters for this query
     *  @return An EnrtyIterator that walks across all the journal's
     *          entries, filtered by the journal request revision date.
     */
    EntryIterator getActiveThreads(final CJournalRequest journalRequest);

    /**
     *  Returns an EntryIterator representing all published entries.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all the journal's
     *          incidents.
     */
    EntryIterator getPublished(final CJournalRequest journalRequest);

    /**
     *  Returns an EntryIterator representing all unpublished entries.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all of the journal's
     *          incidents that haven't been published yet.
     */
    EntryIterator getUnpublished(final CJournalRequest journalRequest);

    /**
     *  Returns an IncidentIterator representing all rejected comments.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all the journal's
     *          incidents.
     */
    EntryIterator getRejected(final CJournalRequest journalRequest);

    /**
     *  Returns an IncidentIterator representing all unrejected entries.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all of the journal's
     *          incidents that haven't been rejected yet.
     */
    EntryIterator getUnrejected(final CJournalRequest journalRequest);

    /**
     *  Returns an IncidentIterator representing all locked entries.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all the journal's
     *          incidents.
     */
    EntryIterator getLocked(final CJournalRequest journalRequest);

    /**
     *  Returns an EntryIterator representing all unlocked entries.
     *  @param journalRequest The journal request to use.
     *  @return An IncidentIterator that walks across all of the journal's
     *          incidents that haven't been locked yet.
     */
    EntryIterator getUnlocked(final CJournalRequest journalRequest);
    
    /**
     * Returns a PageName object that describes the operation-history
     *   surrounding the given PageName.
     * @param project the project context for this search (may be null);
     *     note that this is usually the project context where the page was
     *     *last* used or the pagename search is being performed.
     * @param name the name of the page
     * @param journalRequest the journal request
     * @return a Pagename object that may be used to find the entries where this
     *    page as being used
     */
    PageName getPageName(Project project, String name, CJournalRequest journalRequest);
    
    /**
     * Returns a PageName object using just the id in the query.   This is 
     * clearly how the server and backups will resolve page names, since they
     * now have a unique ID they don't need the Project and page name combination
     * and as part of a backup a page name might be have already been deleted or
     * renamed and may not be available in the current version of the journal.
     * 
     * @param id the page name id to be used
     * @param journalRequest the journal request object
     * @return the page name object
     */
    PageName getPageName(long id, CJournalRequest journalRequest);
    
    /**
     * Returns an iterator to walk through all page operations that have added,
     *  renamed, or removed this particular pagename.
     * @param pageName the PageName object to be used
     * @param journalRequest the journal request
     * @return a PageNameOperationIterator 
     * 
     * @throws AuthenticationException if the journal does not have page history
     *     available (because of old journal versions)
     */
    PageNameOperationIterator getPageNameHistory(PageName pageName,
                                                 CJournalRequest journalRequest) throws AuthenticationException;
    
    /**
     * Returns an iterator to walk through all page operations that have added,
     *  renamed, or removed using the id.   Channel and Project are still
     *  considered here (a pagename could be re-used in different projects).
     * @param pageName the PageName object to be used
     * @param journalRequest the journal request
     * @return a PageNameOperationIterator 
     * 
     * @throws AuthenticationException if the journal does not have page history
     *     available (because of old journal versions)
     */
    PageNameOperationIterator getPageNameIdHistory(PageName pageName,
                                                 CJournalRequest journalRequest) throws AuthenticationException;
    
    /**
     * Returns an AddPageNameIterator that will iterate through all added
     *   page name operations based on the date parameteres and project
     *   context in the given JournalRequest.
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a AddPageNameIterator to iterator over all added pagenames
     *   in the requested timespan and project
     */
    AddPageNameIterator getAddedPageOperations(CJournalRequest journalRequest);
    
    /**
     * Returns a RenamePageNameIterator that will iterate through all
     *   renamed page name operations based on the date parameters and project
     *   context in the given JournalRequest.
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a RenamedPageNameIterator to iterator over all renamed pagenames
     *   in the requested timespan and project
     */
    RenamePageNameIterator getRenamedPageOperations(CJournalRequest journalRequest);
    
    /**
     * Returns a RemovePageNameIterator that will iterate through all
     *   remove page name operations based on the date parameters and project
     *   context in the given JournalRequest.
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a RemovePageNameIterator to iterator over all removed pagenames
     *   in the requested timespan and project
     */
    RemovePageNameIterator getRemovedPageOperations(CJournalRequest journalRequest);
    
    
    /**
     * Returns a PageNameOperationIterator that will iterate through all
     *   page name operations (add,renamed,removed) based on the date parameters and project
     *   context in the given JournalRequest.
     * 
     *   Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *      - project (may be null)
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a PageNameOperationIterator to iterator over al pages based on the 
     *   filter parameters in the given journaltime
     */
    PageNameOperationIterator getAllPageOperations(CJournalRequest journalRequest);
    
    /**
     * Returns a PageNameIterator that will iterate through all known 
     *   page names in this journal.
     * This will return all page names that are used within a project regardless
     *   if their used or not (i.e., they can exist in the journal but no
     *   use them in any entries).
     * 
     * Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *      - project (may be null for all pages)
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a PageNameIterator to iterator over all pages in this journal 
     *   (and project, if provided).
     */
    PageNameIterator getAllPageNames(CJournalRequest journalRequest);
    
    /**
     * Returns a PageNameIterator that will iterate through all known 
     *   page names in this journal that have been assigned to entries;
     *   note that some pages may be referenced by entries but no longer be 
     *   "assigned" (i.e., invisible to a user but the reference exists).
     * This will return assigned page names names that are used within the project
     *   and not have been removed or renamed.  
     * 
     * This will use the dates to show which *entries* have been assigned,
     *  and *does not* account for insertion or removal operations past the
     *  reference date.
     * 
     * Uses the following parameters in journal request, using date of entry update:
     *      - reference and begintime dates
     *      - project (may be null for all pages)
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a PageNameIterator to iterator over all pages that are assigned
     *  to entries in the journal 
     *   (and project, if provided) 
     */
    PageNameIterator getAssignedPageNames(CJournalRequest journalRequest);
    
    /**
     * Returns a PageNameIterator that will iterate through all known 
     *   page names in this journal that have *not* been assigned to entries;
     *    they're unassigned to entries but are otherwise accessible to the project 
     *    context.   They should be ordered most-reecently-removed, most-recently-added.
     * 
     * This will use the dates to show go through the page names that have
     *   had sin their most recent assign operation before the  journal
     *   time and have been removed before quried time.
     * 
     * Uses the following parameters in journal request, using date of operations:
     *      - reference and begintime dates
     *      - project (may be null for all pages)
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a PageNameIterator to iterator over all unassigned page names in this journal 
     *   (and project, if provided)
     *      - assigned status is as of the revision date specified in the journalRequest
     */
    PageNameIterator getUnassignedPageNames(CJournalRequest journalRequest);
    
    /**
     * Returns a PageNameIterator that will iterate through all known 
     *   page names in this journal that have *not* have had their name
     *     moved closer to a non-orphan page name
     * 
     * Uses the following parameters in journal request, using date of
     *   removal
     *      - reference and begintime dates
     *      - project (may be null for all page names)
     * 
     * @param journalRequest A journal request that holds parameters for this query
     * 
     * @return a PageNameIterator to iterator over all vanished page names in this journalversion / project
     */
    PageNameIterator getOrphanedPageNames(CJournalRequest journalRequest);
    
    /**
     * Returns a PageNameIterator that will iterate through all known 
     *   page names in this journal that begin with a case-insensitive match
     *   using the given text and project context.   If null, match *any* page name
     *   that matches the given short name (i.e., 'foo' will match 'bar:foo'
     *   as well as 'foo' in do not null mode).
     * Will return assigned page names that are still in use (i.e., not
     *    removed).
     * 
     * Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *      - project (may be null)
     * 
     * @param journalRequest the journal request 
     * @param text the text to match (must not be null)
     * @param limit the iterator limit on the number of results
     * @param doNotNull whether null-pagenames should be matched
     * @param caseSensitive whether to perform case sensitive comparisons
     * 
     * @return a PageNameIterator for all matching page names
     */
    PageNameIterator findPageNames(CJournalRequest journalRequest, String text, int limit, boolean doNotNull, boolean caseSensitive);
    
    /**
     * Returns an EntryIterator that will iterate through all entries
     *  that reference the given pageName and are either have a relevant
     *  page-name operation for this pagename (add,insert,rename) or have a
     *  the 'text' field directly to the given pagename.   The pagename can
     *  either have been assigned in the past or the current time, so if you're
     *  looking to find entires that have *any* reference to the entry
     *  (even to removed pages), use this method.
     * 
     *  This also uses the versionid in the query to get the actual text
     *  associated with that version.
     *  
     *  This iterator will return the last revisions of entries modified before
     *  the revision date in journal request, data ojournal request, dates in the 
     *  iterator.)
     * 
     * @param pageName a valid PageName object as the target to search for.
     * @param journalRequest the journal request
     * @return an EntryIterator that will walk across entries that have the
     *  given pagename as either text or page operation instructions.
     */
    EntryIterator getReferencesToPageName(PageName pageName, CJournalRequest journalRequest);
    
    /**
     * Returns an EntryIterator that will iterate through all entries
     *  that have add-page operations within the given requested dates/time 
     *  in the given Journal Request
     * 
     *  This also uses the versionid in the query to get the actual text
     *  associated with that version.
     *  
     *  This iterator will return the last revisions of entries modified before
     *  the revision date in journal request, data ojournal request, dates in the 
     *  iterator.)
     * 
     *  Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *
     * @param journalRequest the journal request
     * @return an EntryIterator of all entries that have add-page operations
     */
    EntryIterator getAddedPages(CJournalRequest journalRequest);
    
    /**
     * Returns an EntryIterator that will iterate through all entries
     *  that have rename-operations within the given requested dates/time 
     *  in the given Journal Request
     * 
     *  This also uses the versionid in the query to get the actual text
     *  associated with that version.
     *  
     *  This iterator will return the last revisions of entries modified before
     *  the revision date in journal request, data ojournal request, dates in the 
     *  iterator.)
     * 
     *  Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *
     * @param journalRequest the journal request
     * @return an EntryIterator that will iterate through all entries with
     *  rename page-operations
     */
    EntryIterator getRenamedPages(CJournalRequest journalRequest);
    
    /**
     * Returns an EntryIterator that will iterate through all entries
     *  that have (out-of-the-blue) references to pages that don't
     *  have an entry in the pagename metadata.
     * 
     *  This also uses the versionid in the query to get the actual text
     *  associated with that version.
     *  
     *  This iterator will return the last revisions of entries modified before
     *  the revision date in journal request, data ojournal request, dates in the 
     *  iterator.)
     * 
     *  Uses the following parameters in journal request, using date of operation:
     *      - reference and begintime dates
     *
     * @param journalRequest the journal request
     * @return an EntryIterator that will iterate through all entries with
     *  references to orphaned pages
     */
    EntryIterator getOrphanedPages(CJournalRequest journalRequest);
    
    /**
     *  Returns calendar activity that can be used to show frequency of 
     *  entries by day of month.  The underlying calendar activity iterator
     *  will return the number of entries per day, including days that
     *  have no entries.
     * @param journalRequest the journal request
     * @param timeZoneIDString  String that can be passed into TimeZone.getTimeZone()
     *  to represent the timezone that should be used in the grouping.
     *  @return the given Calendar activity from the given journal and time zone.
     */
    Iterator<CalendarCount> getCalendarActivity(CJournalRequest journalRequest, String timeZoneIDString);

    /**
     *  Returns activity for a journal.
     *  @param journalRequest the journal request
     *  @return An instance of a project activity object based on the given journal request parameters
     */
    ProjectActivity getProjectActivity(CJournalRequest journalRequest);

    /**
     *  Returns an EntryIterator for the given rootEntryId , which is the 
     *  root of the thread to be returned.  The root entry id is required
     *  for performance reasons to avoid walking the entire entry hierarchy
     *  to assemble the iterator.
     *    
     *  <p>Note: this will *only* extract the subthreads based on the 
     *  numerical id passed in; it's entirely possible that the id passed in refers
     *  to a non-root entry.</p>
     *      
     *  @param entryId The entry ID of the thread to be extracted
     *  @param journalRequest the request object
     *  @return An EntryIterator of thread revisions.
     *  @throws AuthenticationException if the journal context does not contain
     *          a valid username or password.
     */
    EntryIterator getThreadEntries(TractionId entryId,  CJournalRequest journalRequest) throws AuthenticationException,
            JournalException;
    
    /**
     *  Returns an EntryIterator for the given rootEntryId , which is the 
     *  root of the thread to be returned.  The root entry id is required
     *  for performance reasons to avoid walking the entire entry hierarchy
     *  to assemble the iterator.  Includes only "active" entries by default.
     *      
     *  @param entryId The entry ID of the thread to be extracted
     *  @param journalRequest the request object
     *  @param includeInactive if you want to include inactive cruft (on-topic and
     *    duplicates)
     *  @return An EntryIterator of thread revisions.
     *  @throws AuthenticationException if the journal context does not contain
     *          a valid username or password.
     */
    EntryIterator getThreadEntries(TractionId entryId, CJournalRequest journalRequest, boolean includeInactive) throws AuthenticationException,
            JournalException;
    
    /**
     * Returns a subthread based on the given entry id that is the root.
     * @param entryId the node to be treated as the root
     * @param journalRequest the journal session
     * @return an EntryIterator that will walk across all entries in the hierarchy.
     *  @throws AuthenticationException if the journal context does not contain
     *          a valid username or password.
     */
    EntryIterator getSubThreadEntries(TractionId entryId, CJournalRequest journalRequest) throws AuthenticationException, JournalException;
    
    /**
     * Returns a subthread based on the given entry id that is the root.
     * @param entryId the node to be treated as the root
     * @param journalRequest the journal session
     * @param includeInactive if you want to include inactive cruft (on-topic and
     *    duplicates)
     * @return an EntryIterator that will walk across all entries in the hierarchy.
     *  @throws AuthenticationException if the journal context does not contain
     *          a valid username or password.
     */
    EntryIterator getSubThreadEntries(TractionId entryId, CJournalRequest journalRequest, boolean includeInactive) throws AuthenticationException, JournalException;
   
    /**
     * Returns all goals that match the given basic journal request parameters
     * 
     *  using the following parameters in journal request, using date of last-edit:
     *      - reference and begintime dates
     *      
     * @param journalRequest the journal request parameters
     * @return an EntryIterator of all non-draft/non-evil goals in this journal, 
     *     filtered by project and dates
     */
    EntryIterator getGoals(CJournalRequest journalRequest);
    
    /**
     * Returns all milestones that match the given basic journal request parameters
     *  
     *  using the following parameters in journal request, using date of last-edit:
     *      - reference and begintime dates
     *      
     * @param journalRequest the journal request parameters
     * @return an EntryIterator of all non-draft/non-evil milestones in this journal, 
     *     filtered by project and dates
     */
    EntryIterator getMilestones(CJournalRequest journalRequest);
    
    /**
     * Returns all tasks that match the given basic journal request parameters
     *  
     *  using the following parameters in journal request, using date of last-edit:
     *      - reference and begintime dates
     *      
     * @param journalRequest the journal request parameters
     * @return an EntryIterator of all non-draft/non-evil tasks in this journal, 
     *     filtered by project and dates
     */
    EntryIterator getTasks(CJournalRequest journalRequest);
    
    /**
     * Returns all events that match the given basic journal request parameters
     *  
     *  using the following parameters in journal request, using date of last-edit:
     *      - reference and begintime dates
     *      
     * @param journalRequest the journal request parameters
     * @return an EntryIterator of all non-draft/non-evil events in this journal, 
     *     filtered by project and dates
     */
    EntryIterator getEvents(CJournalRequest journalRequest);
    
    /**
     * Returns all direct children of the given entry that match the request parameters.
     *  
     * @param entryId the entry id to query for as the owner
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level
     *    entries that point to the given entry.
     */
    EntryIterator getOwnedEntries(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns an entry object that leads the given entry id
     *  
     * @param entryId the given entry Id to match as a target
     * @param journalRequest tne user journal request
     * @param entryType the key entry type (milestone, goal, task, event)
     * @return the given entry that owns the give entry id
     */
    Entry getOwningEntry(TractionId entryId, CJournalRequest journalRequest, String entryType);
    /**
     * Returns an entry iterator of entries that lead the given entry id.
     *   There should only be one entry returned, but the iterator
     *   is straightforward to create.
     * 
     * @param entryId the given entry Id to match as a target
     * @param journalRequest tne user journal request
     * @param entryType the key entry type (milestone, goal, task, event)
     * @return an entry iterator of entries that own the entry id.
     */
    EntryIterator getOwningEntries(TractionId entryId, CJournalRequest journalRequest, String entryType);
    
    /**
     * Returns all entries of the type "milestone" that are are "parented" by the
     *  entry.
     *  
     *  The owner entry can be a non-milestone, but milestone owner *won't* return results.
     *  
     * @param entryId the entry id to query for as the owner
     * @param journalRequest the request objects
     * @param activeOnly whether to only include active (non-duplicate and on-topic) results
     * @return an EntryIterator of all non-draft/non-evil root-level
     *    entries that point to the given entry.
     */
    EntryIterator getOwnedMilestones(TractionId entryId, CJournalRequest journalRequest, boolean activeOnly);
    
    /**
     * Returns with all root-level milestones that are pointing back
     *   at this particular entry id.
     *  
     * for the functionality of getOwnedEntries().
     * 
     * @param entryId the entry id to query for as the owner
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level milestones
     *    that point to the given entry.
     */
    default EntryIterator getOwnedMilestones(TractionId entryId, CJournalRequest journalRequest) {
        // Passes activeOnly as false, so this two-argument form includes inactive milestones, such
        // as duplicates and on-topic ones. Every caller that omits the flag gets this wider
        // result. Switching the default to true would quietly shrink the results for all of them.
        return getOwnedMilestones(entryId, journalRequest, false);
    }
    
    /**
     * Returns all entries of the task and they one-liner "to do" that are parented by the
     *  entry in some way (and color-coded).
     *  
     * The owner entry can be a non-milestone, but milestone owner *won't* return results.
     *  
     * @param entryId the entry id to query for as the owner
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level tasks
     *    or to-do one-liners that point to the given entry.
     */
    EntryIterator getOwnedTasks(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns a collection of root-level events that point back to
     *   this particular entry.
     *  
     * for the functionality of getOwnedEntries().
     * 
     * @param entryId the entry id to query for as the owner
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level events
     *    that point to the given entry.
     */
    EntryIterator getOwnedEvents(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns a collection of goals that root-level entry that is pointing
     *   at this particulart entry id or have it listed as a relative goal.
     * 
     * This will *not* return milestone entries, even though these markers
     *   can have goals associated with them too.
     *  
     * @param entryId the entry id to query for as the goal
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level entries
     *    that point to the given entry as a goal.
     */
    default EntryIterator getOwningGoals(TractionId entryId, CJournalRequest journalRequest) {
        // Delegates to getOwningEntries with the entry-type key "goal". This string must match one
        // of the type keys listed for getOwningEntries (milestone, goal, task, event). It is a
        // plain literal with no compile-time check, so a misspelling returns the wrong entries or
        // none, with no error.
        return getOwningEntries(entryId, journalRequest, "goal");
    }

    /**
     * Returns a goal that contains this task or event (if an entry).
     * 
     * @param entryId the entry id to query for
     * @param journalRequest the journal request
     * @return the entry that is specified as the goal (could be an orphan);
     *   returns null if nothing found.  If more than one is found, returns the
     *   *last* goal (i.e., the one most recently created).
     */
    default Entry getOwningGoal(TractionId entryId, CJournalRequest journalRequest) {
        // Adds no logic of its own. Whatever getOwningEntry does with the "goal" key decides the
        // result, including a null when nothing is found and which entry wins when several match.
        // Changing that behavior here would mean no longer delegating.
        return getOwningEntry(entryId, journalRequest, "goal");
    }
    
    /**
     * Returns the milestones that contain this task or event (if an entry).
     * 
     * @param entryId the entry id to query for
     * @param journalRequest the journal request
     * @return an EntryIterator of the entries that are specified as the milestone
     */
    default EntryIterator getOwningMilestones(TractionId entryId, CJournalRequest journalRequest) {
        // Same delegation as getOwningGoals, but with the "milestone" type key. The iterator may
        // yield several milestones, whereas getOwningMilestone returns a single entry for the same
        // key.
        return getOwningEntries(entryId, journalRequest, "milestone");
    }
    
    /**
     * Returns a milestone that contains this task or event. (if an entry).
     * 
     * @param entryId the entry id to query for
     * @param journalRequest the journal request
     * @return the entry that is specified as the milestone (could be an orphan);
     *   returns null if nothing found.  If more than one is found, returns the
     *   *last* goal (i.e., the one most recently created).
     */
    default Entry getOwningMilestone(TractionId entryId, CJournalRequest journalRequest) {
        // Delegates to getOwningEntry with the "milestone" key. What comes back for no match or
        // several matches is entirely what getOwningEntry returns for that key. This method does
        // no filtering or ordering of its own.
        return getOwningEntry(entryId, journalRequest, "milestone");
    }
    
    /**
     * Returns a collection of goals that have a relative goal of this entry.
     * 
     * @param entryId the entry id to query for as the goal
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level entries
     *    that point to the given entry as a relative goal.
     */
    EntryIterator getRelatedGoals(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns a collection of milestones that have a relative goal of this entry.
     * 
     * @param entryId the entry id to query for as the goal
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level entries
     *    that point to the given entry as a relative goal.
     */
    EntryIterator getRelatedMilestones(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns a collection of entries that have a relative pointer to this particular
     *   entry.
     * 
     * @param entryId the entry id to query for as the goal
     * @param journalRequest the request objects
     * @return an EntryIterator of all non-draft/non-evil root-level entries
     *    that point to the given entry as a relative goal.
     */
    EntryIterator getRelatedEntries(TractionId entryId, CJournalRequest journalRequest);
    
    /**
     * Returns a list of powerfeed entries that match the given proxy entries.  (does not return
     *   *the* entry but the entries that point to the given entries).
     * 
     * @param proxy a valid proxy that will be used as the environment for finding powerfeed entries
     * @param journalRequest the journal request with the parameters
     * @return an EntryIterator for the powerfeed type entries that the proxy describes
     */
    EntryIterator getProxyEntries(Proxy proxy, CJournalRequest journalRequest);
    
    /**
     * Returns a list of ID collections, scoped in the given user's perspective
     * @param user a valid user object to be used for the query
     * @return an IdCollectionSet that describes the available ID collections for this user
     */
    IdCollectionSet getIdCollections(User user);
    
    /**
     * Wraps the given entry iterator in a new instance that will not allow public access.
     *  (private methods have a public scope).
     *  @param iterator the iterator to be protected
     *  @param journalRequest the journal request for setting the context.
     *  @return a default implementation that wraps the given iterator.
     */
    EntryIterator wrapEntryIterator(EntryIterator iterator, CJournalRequest journalRequest);
    
    /**
     * Returns a java.io.File object representing the media file corresponding to the url.
     * @param url media file URL to lookup.
     * @param journalRequest the journal request parameters
     * @return a java.io.File object representing the media file corresponding to the url
     *     and downloads it as necessary.
     * @throws AuthenticationException if unable to authenticate to journal.
     * @throws DocumentLoadFailedException if unable to complete redirect from journal.
     */
    File getFile(String url, CJournalRequest journalRequest) throws AuthenticationException, DocumentLoadFailedException;
    
    /**
     * Returns a java.io.File object representing the media file with the provided comment entry's attachment.
     * @param mediaSearchResult a media search result for a comment entry with an attachment.
     * @param journalRequest the journal request parameters
     * @return a java.io.File object representing the media file corresponding to the url
     *     and downloads it as necessary.
     * @throws AuthenticationException if unable to authenticate to journal.
     * @throws DocumentLoadFailedException if unable to complete redirect from journal.
     */
    File getFile(SearchResult<?> mediaSearchResult, CJournalRequest journalRequest) throws AuthenticationException, DocumentLoadFailedException;
    
    /**
     * Returns a FileRef object that represents a file handler; this
     * is intentionally a very thin abstraction so we can support a 
     * potentially wide range of underlying storage mechanisms, including
     * local file systems and hosted storage servies (e.g., S3).
     * 
     * @param url the url to be checked
     * @return the fileref that represents a representation of the URL
     * @throws AuthenticationException
     */
    FileRef getFileRef(String url) throws AuthenticationException;
    
    /**
     * Returns a new Iterator over attachments, with customizations based on 
     *  the given parameters.
     * @param request the customization parameters
     * @return the new AttachmentIterator
     */
    @Beta
    AttachmentIterator getAttachments(FileRequest<Attachment> request);
    
    /**
     * Returns a provider to give access to a JDBC connection (tyipcally SQLite) that can be used
     * to store auxiliary data tied to this journal but usually denormalized for querying.
     * 
     * @return a provider of auxiliary database connectinos (usually used for search metadata)
     */
    @Beta
    JdbcUtil.ConnectionProvider getDefaultAuxiliaryDatabaseConnectionProvider();
    
    /**
     * A convenience method for retrieving and wrapping a connection that has been setup
     * for this journal.
     * 
     * @return a connection wrapper that provides access to the journal auxiliary database
     * @throws SQLException if a connection cannot be acquired
     */
    @Beta
    ConnectionWrapper getDefaultAuxiliaryConnectionWrapper() throws SQLException;
    
    /**
     * Returns an SDK icon object represents a file. 
     * 
     * Any of the following URLs can be used to identify the file:
     * <ul><li>A traction:// attachment URL</li>
     *   <li>A traction:// file URL</li>
     *   <li>An https://journalname... non-attachment URL (i.e., a external file URL)</li></ul>
     * 
     * @param url the URL to find an icon for
     * @param journalRequest the journal request
     * @return an Icon that can be drawn (if not "invalid")
     */
    @Beta
    default Icon getIcon(String url, CJournalRequest journalRequest) {
        // Uses small = false and highlighted = false, so callers of the two-argument form always
        // get the full-size, plain icon. For the smaller sizes (16px file icon, 8px typing icon)
        // or the highlighted variant, call the four-argument form directly.
        return getIcon(url,journalRequest,false,false);
    }
    
    /**
     * Returns an SDK icon object represents a file. 
     * 
     * Any of the following URLs can be used to identify the file:
     * <ul><li>A traction:// attachment URL</li>
     *   <li>A traction:// file URL</li>
     *   <li>An https://journalname... non-attachment URL (i.e., a external file URL)</li></ul>
     * 
     * @param url the URL to find an icon for
     * @param journalRequest the journal request
     * @param small whether the smaller icon type should be returned [16px for file icons, 8px for typing icons]
     * @param highlighted whether a highlighted icon type should be returned [only applies to file icons]
     * @return an Icon that can be drawn (if not "invalid")
     */
    @Beta
    Icon getIcon(String url, CJournalRequest journalRequest, boolean small, boolean highlighted);
    
    /**
     * Returns an CIdCollection bsaed on the given name
     * 
     * @param name The ID collection name
     * @return an ID collection
     */
    @Beta
    CIdCollection getIdCollection(String name);
    
    /**
     * Returns an EntrySet that describes the worklist for the given user in this journal.
     * 
     * <p>Each user maintains a custom work list, that has the following characteristics:</p>
     * <ul>
     *   <li>It will never show a workitem that is marked private unless its the current user</li>
     *   <li>Will filter by follower/admin privs and always show the user's own items</li>
     *   <li>can return results over a date range and project context, as specified in the journal request</li>
     * </ul> 
     * 
     * @param journalRequest  the journal request context
     * @param user the target user of the query
     * @return the entry set for the worklist of the particular user.
     */
    @Beta
    EntrySet getWorklist(CJournalRequest journalRequest, User user);
    
    
    /**
     * Returns an array of IDs representing the order that a particular list (in a particular context)
     * will return its value.   Note that the list may not be static.
     * @param context the list that describes the list and context
     * @return the array of IDs
     * @throws AuthenticationException
     */
    @Beta
    List<Long> getListOrder(ListContext context) throws AuthenticationException;

    
    /**
     * Computes the results of a "refresh" request to bring a result collection up to date when it
     * may potentially be out of date.
     * 
     *  <p>This API gives the caller programmatic control over refreshes and the encapsulated
     * search results for which the refresh is being performed.</p>
     *  
     * @param refreshParms the refresh parameters to perform the comparison (note that all references here are inclusive)
     * @return the refresh results to be parsed and worked with
     */
    @Beta
    RefreshResults<Entry> computeEntryRefreshResults(CJournalRequest.EntryRefreshParameters refreshParms);

    /**
     * Returns a basic user report that is correct for the context user.   The journal
     *   will include default basic columns (username, realname) if no other
     *   columns are requested.
     * 
     * @param reportFormat the report output format
     * @param columns the user report columns (may be null to select basic/default columns)
     * @return a reference the user report stream to be formatted or displayed to end users
     */
    @Beta
    TabularUsersReport getBasicUsersReport(StandardTabularReportFormat reportFormat, Set<TabularUsersReport.Column> columns) throws AuthenticationException;
    
    /**
     * Returns a basic projects report using the context user, considering
     *   both scope and permissions.   The journal
     *   will include default basic columns (name) if no other
     *   columns are requested.
     * 
     * @param reportFormat the report output format
     * @param columns the user report columns (may be null to selet basic/default columns)
     * @return a reference the user report stream to be formatted or displayed to end users
     */
    @Beta
    TabularProjectsReport getBasicProjectsReport(StandardTabularReportFormat reportFormat, Set<TabularProjectsReport.Column> columns) throws AuthenticationException;
}
