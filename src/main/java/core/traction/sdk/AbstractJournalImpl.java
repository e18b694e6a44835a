/*
 * Implements the journal's read-side queries on top of a journal info object, and leaves
 * storage-specific lookups to abstract methods that subclasses supply. Public entry points
 * validate their arguments, start a Stats timer, cast the request to JournalRequest_ and then
 * delegate to getEntryImpl, getExactEntryImpl, getEntriesImpl, getStatusChangedImpl or the
 * journal's file repository. Most entry listings pass through wrapEntryIterator, which filters,
 * sorts, applies a minimum limit, skips to an offset or past a previous chunk, caps, and adds a
 * timeout, in that order. Page-name and page-name-operation iterators get a similar sort, skip and
 * cap chain. Methods that change volume, search or paging settings work on a copy or child
 * request, so the caller's request stays as it was.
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
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.UnavailableFeatureException;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.config.ServerConfiguration;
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
import com.bralatix.sdk.iter.LabelActivityIterator;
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
import com.bralatix.sdk.search.DocumentId;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.EntrySort;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.UserSort;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.search.AttachmentType;
import com.bralatix.search.EntryType;
import com.bralatix.search.FileType;
import com.bralatix.search.ProjectShareType;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.list.ListOrderRequestTask;
import core.traction.sdk.iter.CapPageNameIterator;
import core.traction.sdk.iter.CapPageNameOperationIterator;
import core.traction.sdk.iter.GlobalLabelUsageIterator_;
import core.traction.sdk.iter.RelativeLabelUsageIterator;
import core.traction.sdk.iter.SkipToStartEntryIterator;
import core.traction.sdk.iter.SkipToStartPageNameIterator;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;
import core.traction.sdk.util.PageNameOperationSort;
import core.traction.sdk.util.PageNameSort;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.report.BasicTabularProjectsReport;
import core.traction.sdk.util.report.BasicTabularUsersReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * The type parameter ties the class to a JournalInfo subtype, which is held in journalInfo and
 * supplies display names, metadata, atoms, the file repository and the data interpreter to the
 * methods below.
 */
public abstract class AbstractJournalImpl<J extends JournalInfo<J>> implements JournalImpl {

  /**
   * converter loading the exact entry for a reference ID; failures are logged and yield null
   */
  public static Function<TractionId, Entry> getExactReferenceToEntryConverter(
      final CJournalRequest jrequest) {
    // Wraps getExactEntry on the request's context journal as a Function. A caller mapping
    // reference IDs to entries gets null for any ID that fails authentication or loading, instead
    // of an exception, and the failure is logged as a warning with the ID.
    return id -> {
      try {
        return jrequest.getContext().getJournal().getExactEntry(id, jrequest);
      } catch (AuthenticationException | JournalException e) {
        Debug.logWarning(Debug.sdk, e, "Failed to load reference entry " + id);
        return null;
      }
    };
  }


  @Override
  public final String getName() {
    return journalInfo.getDisplayName();
  }


  @Override
  public final Entry getEntry(final TractionId entryId, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    // checkValidTractionIdX throws NullPointerException for a null ID or request and
    // MessageException for an invalid ID, so getEntryImpl only sees a valid ID. The
    // try-with-resources stops the timer on both return and exception.
    checkValidTractionIdX(entryId, jrequest, "entry");
    try (Resource runningTimer = Stats.getEntry.getTimer().start()) {
      return getEntryImpl(entryId, (JournalRequest_) jrequest);
    }
  }


  @Override
  public final Entry getEntry(final SearchResult<?> searchResult, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    Objects.requireNonNull(searchResult, "search result");
    // The search result's document ID carries both the entry ID and a request mode. The mode picks
    // the derived request, the timer and the impl method used below.
    final EntryType.EntryDocumentId parsed =
        EntryType.parseEntryDocumentId(searchResult.getTractionDocumentId());
    final TractionId id = parsed.asTractionId(jrequest.getContext());
    // An ID that fails isValid after parsing means the result names some other kind of document,
    // so it is rejected before any lookup runs.
    if (!id.isValid()) {
      throw new MessageException(searchResult + " does not seem to represent an entry.");
    }
    final JournalRequest_ jreq = getJournalRequestForRequestedMode(jrequest, parsed.getMode());
    try (Resource runningTimer = parsed.getMode().getStatsCounter().getTimer().start()) {
      // DRAFT, PUBLISHED and ANY go through the normal lookup with the mode-adjusted request, and
      // EXACT uses the exact lookup. As a switch expression over the enum it must cover every
      // RequestMode constant, so adding a mode requires a case here.
      return switch (parsed.getMode()) {
        case DRAFT, PUBLISHED, ANY -> getEntryImpl(id, jreq, searchResult);
        case EXACT -> getExactEntryImpl(id, jreq, searchResult);
      };
    }
  }


  protected static final JournalRequest_ getJournalRequestForRequestedMode(
      final CJournalRequest jrequest,
      final Document.RequestMode mode) {
    // Only DRAFT and PUBLISHED get a different request from EntryType, with true for draft and
    // false for published. ANY and EXACT reuse the caller's request unchanged. The result is cast
    // to JournalRequest_, so callers must pass a request of that class.
    return (JournalRequest_) (switch (mode) {
      case DRAFT -> EntryType.getJournalRequestForRequestedMode(jrequest, true);
      case PUBLISHED -> EntryType.getJournalRequestForRequestedMode(jrequest, false);
      case ANY, EXACT -> jrequest;
    });
  }


  @Override
  public final Entry getEntry(final Reference reference, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    Objects.requireNonNull(reference, "Reference");
    Objects.requireNonNull(jrequest, "journal request");
    try (Resource runningTimer = Stats.getEntry.getTimer().start()) {
      // Unlike the TractionId overload, this path makes no isValid check. The reference itself is
      // passed to getEntryImpl along with its ID.
      return getEntryImpl(reference.getTractionId(), (JournalRequest_) jrequest, reference);
    }
  }


  @Override
  public final Entry getExactEntry(final Reference reference, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    Objects.requireNonNull(reference, "Reference");
    Objects.requireNonNull(jrequest, "journal request");
    try (Resource runningTimer = Stats.getExactEntry.getTimer().start()) {
      // This is timed under the getExactEntry counter, separate from getEntry, so exact and normal
      // lookups are measured apart.
      return getExactEntryImpl(reference.getTractionId(), (JournalRequest_) jrequest, reference);
    }
  }


  @Override
  public final Entry getExactEntry(final TractionId entryId, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    checkValidTractionIdX(entryId, jrequest, "entry");
    try (Resource runningTimer = Stats.getExactEntry.getTimer().start()) {
      return getExactEntryImpl(entryId, (JournalRequest_) jrequest);
    }
  }


  @Override
  public final Entry getEntry(final String messageId, final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    Objects.requireNonNull(messageId, "message ID");
    Objects.requireNonNull(jrequest, "journal request");

    // The message ID is resolved through the journal metadata to an entry ID. An invalid result
    // means no entry carries that message ID. A found ID is loaded through getEntry, which repeats
    // the validation and timing.
    final TractionId messageEntryId = journalInfo.meta().getMessageEntry(messageId);
    if (messageEntryId.isValid()) {
      return getEntry(messageEntryId, jrequest);
    } else {
      // Only a caller passing checkAdminQ is told the entry is missing. Everyone else gets the
      // same project-access-denied exception as for a forbidden entry, so a non-admin cannot tell
      // an unknown message ID from an inaccessible one.
      if (jrequest.getContext().getSecurityManager().checkAdminQ(null)) {
        throw new GenericNotFoundMessageException("Entry with message ID " + messageId
            + " not found.");
      } else {
        throw SecurityExceptionUtil.projectAccessDeniedException(jrequest.getUser());
      }
    }
  }


  @Override
  public final Document getDocument(final String documentId, final CJournalRequest jrequest)
      throws DocumentLoadFailedException, AuthenticationException {
    Objects.requireNonNull(documentId, "document ID");
    Objects.requireNonNull(jrequest, "journal request");
    // The document type is derived from the ID string itself, and a null type means the ID matched
    // no known type. Otherwise the type object loads the document.
    final DocumentType type = DocumentType.getDocumentTypeFromDocumentId(documentId);
    if (type == null) {
      throw new UnrecognizedDocumentIdException(documentId);
    }
    return type.getDocument(jrequest, documentId);
  }


  @Override
  public final Document getDocument(final SearchResult<?> searchResult,
      final CJournalRequest jrequest)
      throws DocumentLoadFailedException, AuthenticationException {
    Objects.requireNonNull(searchResult, "search result");
    Objects.requireNonNull(jrequest, "journal request");
    // Same flow as the string overload, except that the type comes from the search result and
    // receives the whole result rather than a bare ID.
    final DocumentType type = searchResult.getDocumentType();
    if (type == null) {
      throw new UnrecognizedDocumentIdException(searchResult.getTractionDocumentId());
    }
    return type.getDocument(jrequest, searchResult);
  }


  @Override
  public final EntryIterator getProxyEntries(final Proxy proxy,
      final CJournalRequest jrequest) {
    // Entries sharing the proxy are gathered into a collection first and then given the default
    // wrapping: erased and search filters, sort, offset and cap.
    return wrapEntryIterator(
        new CollectionEntryIterator(
            ProxyEntryUtil.getEntriesWithSameProxy(jrequest.getContext(), proxy),
            0),
        (JournalRequest_) jrequest);
  }


  @Override
  public final File getFile(final String url, final CJournalRequest jrequest)
      throws AuthenticationException, DocumentLoadFailedException {
    FileRepository files = journalInfo.getFileRepository();
    try (Resource runningTimer = Stats.getFile.getTimer().start()) {
      return files.getFile(jrequest, url, null, false);
    }
  }


  @Override
  public final File getFile(final SearchResult<?> searchResult, final CJournalRequest jrequest)
      throws AuthenticationException, DocumentLoadFailedException {
    // The search result is first mapped to a URL, which also runs the permission checks. Only then
    // is the file loaded, with the search result passed along.
    final String url = getSupportedFileUrl((Context_) jrequest.getContext(), searchResult);
    FileRepository files = journalInfo.getFileRepository();
    try (Resource runningTimer = Stats.getFile.getTimer().start()) {
      return files.getFile(jrequest, url, searchResult, false);
    }
  }


  private static final String getSupportedFileUrl(final Context_ ctx,
      final SearchResult<?> result)
      throws AuthenticationException {
    // Three document ID kinds are accepted, matched by instanceof patterns: attachment IDs that
    // are shares, project share IDs, and file IDs. Each must pass a read or access check before
    // its URL path is returned. Any other kind throws MessageException naming the document type.
    final DocumentId parsedId = result.getParsedDocumentId();
    if (parsedId instanceof AttachmentType.AttachmentDocumentId attachmentId) {
      if (attachmentId.isShare()) {
        // For an entry share, read permission is checked on the containing entry rather than on
        // the attachment, and a failure throws before any path is built.
        ctx.security().checkReadX(attachmentId.getContainingEntryId(),
            PermissionsTestModerationMode.PERMISSION);
        return attachmentId.getShareFilePath(ctx);
      } else {
        throw new MessageException("This search result does not represent an entry share file.");
      }
    } else if (parsedId instanceof ProjectShareType.ProjectShareId shareFileId) {
      if (shareFileId.isValid()) {
        final Project project = shareFileId.getProject();
        // A valid share or file ID may have no project. In that case no access check runs and the
        // URL path is returned directly; the file-ID branch below behaves the same way.
        if (project != null) {
          ctx.security().checkAccessX(project);
        }
        return shareFileId.getUrlPath();
      } else {
        throw new MessageException("This search result does not represent a file in a space"
            + " share folder.");
      }
    } else if (parsedId instanceof FileType.FileDocumentId fileId) {
      if (fileId.isValid()) {
        final Project project = fileId.getProject();
        if (project != null) {
          ctx.security().checkAccessX(project);
        }
        return fileId.getUrlPath();
      } else {
        throw new MessageException("This search result does not represent an entry share file.");
      }
    } else {
      throw new MessageException("This search result does not represent a supported file type"
          + " (document type " + result.getDocumentType() + ").");
    }
  }


  @Override
  public final FileRef getFileRef(final String uri, final Context context)
      throws AuthenticationException {
    return journalInfo.getFileRepository().getFileRef(context, uri);
  }


  @Override
  public final Attachment getAttachment(final TractionId id, final CJournalRequest jrequest)
      throws AuthenticationException, DocumentLoadFailedException {
    checkValidTractionIdX(id, jrequest, "attachment");
    // Only IDs with type code 2 are accepted, and the item number must not be negative. Both
    // checks run after the general validity check and before the file repository is touched.
    if (id.getType() != 2) {
      throw new MessageException(id + " does not represent an attachment.");
    } else if (id.getId() < 0) {
      throw new MessageException(id
          + " does not seem to represent an attachment (invalid attachment number).");
    }

    FileRepository files = journalInfo.getFileRepository();
    try (Resource runningTimer = Stats.getAttachment.getTimer().start()) {
      // The attachment info is looked up from the ID, and the attachment is then built from it
      // with no search result. getAttachmentImpl follows the same steps but passes a search result
      // through.
      return files.getAttachment(jrequest,
          files.getAttachmentInfo(jrequest.getContext(), id),
          null, null, false);
    }
  }


  @Override
  public final Attachment getAttachment(final SearchResult<?> searchResult,
      final CJournalRequest jrequest)
      throws AuthenticationException, DocumentLoadFailedException {
    Objects.requireNonNull(searchResult, "search result");
    Objects.requireNonNull(jrequest, "journal request");

    // The attachment ID is parsed from the result's document ID. Unlike the TractionId overload,
    // no type or item-number check runs before the lookup.
    return getAttachmentImpl(
        AttachmentType.getAttachmentId(jrequest.getContext(), searchResult.getTractionDocumentId()),
        jrequest, searchResult);
  }


  @Override
  public final LabelNameSet getLabels() {
    throw new NotQuiteImplementedException();
  }


  @Override
  public final UserSet getUsers(final Context context) {
    TractionSecurityManager security = context.getSecurityManager();
    // Server admins and users allowed into the address book get the shared all-users set. Everyone
    // else gets an empty set rather than an exception.
    if (security.checkServerAdminQ() || security.checkAccessAddressBookQ()) {
      return JOURNAL_USERS_USER_SET;
    } else {
      return AbstractUserSet.empty();
    }
  }


  @Override
  public final UserSet getAdminUsers(final Context context) {
    // Only server admins receive JOURNAL_USERS_USER_SET, the same object getUsers returns. Other
    // callers get an empty set.
    if (context.getSecurityManager().checkServerAdminQ()) {
      return JOURNAL_USERS_USER_SET;
    } else {
      return AbstractUserSet.empty();
    }
  }


  @Override
  public final EntryIterator getHistory(final TractionId entryId, final CJournalRequest jrequest)
      throws AuthenticationException {
    checkValidTractionIdX(entryId, jrequest, "entry");
    try (Resource runningTimer = Stats.getHistory.getTimer().start()) {
      // use a copy of the request in draft preview mode
      JournalRequest_ jreq = (JournalRequest_) jrequest;
      // History is read in draft preview mode. When the caller's request is not already in that
      // mode, a copy is switched on instead, so the caller's request keeps its own mode.
      if (!jreq.isDraftPreviewMode()) {
        final JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
        jreqcopy.setDraftPreviewMode(true);
        jreq = jreqcopy;
      }

      try {
        // A denied history read marks the request in use as having had a permissions conflict,
        // then rethrows the exception unchanged.
        jreq.ctx.getSecurityManager().checkReadHistoryX(entryId);
      } catch (AuthenticationException e) {
        jreq.setHadPermissionsConflict(true);
        throw e;
      }

      // The history wrap options leave out ERASED_FILTER, so erased versions stay in the listing.
      // The search filter, sort, offset and cap still apply.
      return wrapEntryIterator(getRawHistory(entryId, jreq), jreq, HISTORY_ENTRY_ITERATOR_WRAP_OPTIONS);
    }
  }

  //
  // the methods handling the low-level info about entries
  //


  @Override
  public final EntryIterator getEntries(final CJournalRequest jrequest) {
    try (Resource runningTimer = Stats.getEntries.getTimer().start()) {
      // The call goes straight to the subclass; no wrapping is applied at this level.
      return getEntriesImpl(jrequest);
    }
  }


  @Override
  public final EntryIterator getEntries(final Collection<? extends TractionId> entryIds,
      final CJournalRequest jrequest) {
    return getEntries(entryIds, jrequest, false);
  }


  @Override
  public final EntryIterator getExactEntries(final Collection<? extends TractionId> entryIds,
      final CJournalRequest jrequest) {
    return getEntries(entryIds, jrequest, true);
  }


  private final EntryIterator getEntries(final Collection<? extends TractionId> ids,
      final CJournalRequest jrequest,
      final boolean exact) {
    // Null or empty ID collections return the shared empty iterator before the request is cast or
    // a timer is started.
    if (CollectionsUtil.isNullOrEmpty(ids)) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }

    final JournalRequest_ jreq = (JournalRequest_) jrequest;

    Stream<? extends TractionId> idStream =
        ids.stream().filter(Objects::nonNull);

    // When the request restricts index entry types, IDs of special index types it did not ask for
    // are removed up front by a TractionId predicate, along with the null IDs dropped just above.
    if (jreq.hasIndexEntryTypeFilter()) {
      idStream = idStream.filter(EntryFilters
          .getUnrequestedSpecialIndexEntryTypeFilter(journalInfo, jreq)
          .toTractionIdPredicate());
    }

    // A LinkedHashSet removes duplicate IDs and keeps first-seen order. For [A, null, B, A], the
    // set passed on is [A, B].
    final SequencedSet<TractionId> useIds = idStream
        .collect(Collectors.toCollection(LinkedHashSet::new));

    try (Resource runningTimer = Stats.getEntries.getTimer().start()) {
      return getEntriesImpl(useIds, (JournalRequest_) jrequest, exact);
    }
  }


  @Override
  public final EntryIterator getLabeledEntries(final LabelName label,
      final CJournalRequest jrequest) {
    // A null label becomes an empty label set, not a set holding null.
    if (label == null) {
      return getLabeledEntries(ImmutableSet.of(), jrequest);
    }
    return getLabeledEntries(ImmutableSet.of(label), jrequest);
  }


  @Override
  public final EntryIterator getLabelChangedEntries(
      final Collection<? extends LabelName> labelNames,
      final Label.Status status, final CJournalRequest jrequest) {
    // Requests for the CURRENT status reuse getLabeledEntries. Other statuses build a label query
    // with that status. Both paths pass true as the query's last flag.
    if (status == Label.Status.CURRENT) {
      return getLabeledEntries(labelNames, jrequest);
    } else {
      return getEntries(LabelsQueryImpl.createInstance(((JournalRequest_) jrequest).ctx, status,
          labelNames,
          getLabelNameType(), true), jrequest);
    }
  }


  @Override
  public final EntryIterator getLabeledEntries(final Collection<? extends LabelName> labelNames,
      final CJournalRequest jrequest) {
    // Builds a current-status label query over the names using the subclass's LabelName_ type,
    // then lists its entries through getEntries.
    return getEntries(
        LabelsQueryImpl.createInstance(((JournalRequest_) jrequest).ctx, Label.Status.CURRENT,
            labelNames,
            getLabelNameType(), true),
        jrequest);
  }


  @Override
  public final EntryIterator getThreadEntries(final TractionId threadMember,
      final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    return getThreadEntries(threadMember, jrequest, true);
  }


  @Override
  public final EntryIterator getThreadEntries(final TractionId threadMember,
      final CJournalRequest jrequest, final boolean includeRoot)
      throws AuthenticationException, JournalException {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    try (Resource runningTimer = Stats.getThreadEntries.getTimer().start()) {
      // The thread is flattened and sorted into a list up front. It is then wrapped with the
      // thread options: meta, search, erased and read-permission filters, plus offset and cap.
      // Because DO_NOT_SORT is absent, wrapEntryIterator also re-sorts the list by the request's
      // order.
      return wrapEntryIterator(
          new CollectionEntryIterator(getFlattenedThread(threadMember, jreq, includeRoot),
              2),
          jreq, THREAD_ENTRY_ITERATOR_WRAP_OPTIONS);
    }
  }


  @Override
  public final EntryIterator getSubThreadEntries(final TractionId threadMember,
      final CJournalRequest jrequest)
      throws AuthenticationException, JournalException {
    return getSubThreadEntries(threadMember, jrequest, true);
  }


  @Override
  public final EntryIterator getSubThreadEntries(final TractionId threadMember,
      final CJournalRequest jrequest, final boolean includeLocalRoot)
      throws AuthenticationException, JournalException {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    try (Resource runningTimer = Stats.getThreadEntries.getTimer().start()) {
      // Works like getThreadEntries but starts from the given entry instead of its comment root,
      // so only that entry, when asked, and its descendants are listed.
      return wrapEntryIterator(
          new CollectionEntryIterator(getFlattenedSubThread(threadMember, jreq, includeLocalRoot),
              2),
          jreq, SUB_THREAD_ENTRY_ITERATOR_WRAP_OPTIONS);
    }
  }


  @Override
  public final EntryIterator getProjectRoots(final Project project, final CJournalRequest jreq) {
    // The project's configured roots go through the ID-based getEntries, so null and duplicate
    // roots are dropped and their order is kept.
    return getEntries(project.getSettings().getRoots(jreq.getContext()), jreq);
  }


  @Override
  public final EntryIterator getTemplates(final CJournalRequest jrequest,
      final EntryClass createsEntryClass) {
    final TemplateEntriesRequest templatesReq =
        TemplateEntriesRequest.createInstance((JournalRequest_) jrequest, createsEntryClass);
    // The wrap options ask only for cap and offset. Sorting still runs because DO_NOT_SORT is
    // absent, and the duplicate-skip and custom filters still apply because getEntryFilter adds
    // them unless they are switched off.
    return wrapEntryIterator(templatesReq.getEntries(), jrequest,
        EnumSet.of(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
            StandardIteratorWrapperOption.SKIP_TO_START_OFFSET));
  }


  //
  // the methods dealing with entry-related labels
  //


  @Override
  public final LabelUsageIterator getLabelUsage(final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    // The label names come from the request's project, not from the whole journal. The query is
    // handed, with the options, to the query-based getLabelUsage overload.
    return getLabelUsage(
        // all labels
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            // active, inactive or both depending on how we should filter
            jreq.getProject().getLabelNames(jreq.ctx).get(ActiveStatusFilter.get(options)),
            getLabelNameType()),
        // journal request
        jreq,
        // usage options
        options);
  }


  @Override
  public final LabelUsageIterator getLabelUsage(
      final Collection<? extends LabelName> labelNames,
      final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    // Inactive labels are included here only when INCLUDE_INACTIVE_LABELS is in the options, which
    // is passed as the query's last flag. The other overloads filter with ActiveStatusFilter
    // instead.
    return getLabelUsage(
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            labelNames,
            getLabelNameType(),
            options.contains(UsageQueryOption.INCLUDE_INACTIVE_LABELS)),
        // journal request
        jreq,
        // usage options
        options);
  }


  @Override
  public final LabelUsageIterator getLabelUsage(final LabelGroup group,
      final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    // The labels come from the group rather than the project, filtered by the same
    // ActiveStatusFilter rule as the project-wide overload.
    return getLabelUsage(
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            group.getLabels().get(ActiveStatusFilter.get(options)),
            getLabelNameType()),
        // journal request
        jreq,
        // usage options
        options);
  }


  /**
   * wrap the iterator to collect relative magnitudes, if requested
   */
  public static final LabelUsageIterator wrapLabelUsageIterator(final LabelUsageIterator iter,
      final JournalRequest_ jreq,
      final Set<UsageQueryOption> options) {
    // Only COLLECT_RELATIVE_MAGNITUDE changes the result. Without it, the same iterator object is
    // returned unwrapped.
    if (options.contains(UsageQueryOption.COLLECT_RELATIVE_MAGNITUDE)) {
      return RelativeLabelUsageIterator.wrap(iter);
    }
    return iter;
  }


  //
  // the methods dealing with the process of entries
  //

  @Override
  public final EntryIterator getPublished(final CJournalRequest jrequest) {
    // Each status listing pairs an entry type code with the matching ReferenceTypeCode. It goes
    // through getStatusChanged, which times the call and delegates to getStatusChangedImpl.
    return getStatusChanged(jrequest, 8, ReferenceTypeCode.PUBLISHES);
  }


  @Override
  public final EntryIterator getUnpublished(final CJournalRequest jrequest) {
    return getStatusChanged(jrequest, 9, ReferenceTypeCode.UNPUBLISHES);
  }


  @Override
  public final EntryIterator getRejected(final CJournalRequest jrequest) {
    JournalRequest_ jreq = (JournalRequest_) jrequest;
    // A child request that includes hidden articles is used here, so the caller's request keeps
    // its own hidden-article setting.
    jreq = jreq.createChildRequest();
    jreq.setIncludeHiddenArticles(true);
    return getStatusChanged(jreq, 12, ReferenceTypeCode.HIDES);
  }


  @Override
  public final EntryIterator getUnrejected(final CJournalRequest jrequest) {
    return getStatusChanged(jrequest, 13, ReferenceTypeCode.SHOWS);
  }


  @Override
  public final EntryIterator getLocked(final CJournalRequest jrequest) {
    return getStatusChanged(jrequest, 10, ReferenceTypeCode.LOCKS);
  }


  @Override
  public final EntryIterator getUnlocked(final CJournalRequest jrequest) {
    return getStatusChanged(jrequest, 11, ReferenceTypeCode.UNLOCKS);
  }


  private final EntryIterator getStatusChanged(final CJournalRequest jrequest,
      final int entryType, final ReferenceTypeCode referenceType) {
    try (Resource runningTimer = Stats.getStatusChanged.getTimer().start()) {
      return getStatusChangedImpl((JournalRequest_) jrequest, entryType, referenceType);
    }
  }


  @Override
  public final EntryIterator getEntriesWithSections(final CJournalRequest jrequest)
      throws SearchFailedException, ConfigurationException {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    // The sections-search flag is set for the length of this call. The value returned by the
    // setter is written back in the finally block, so the caller's flag is restored even when an
    // exception is thrown.
    final boolean forSectionsSearch = jreq.setEntriesWithSectionsSearch(true);
    try {
      final SearchEngine engine =
          jreq.ctx.getPersonal().getPreferences().getSearchEngine();
      // A preferred search engine takes precedence. Its results are wrapped with DO_NOT_SORT only,
      // so the engine's order is kept while the default duplicate-skip and custom filters still
      // run.
      if (engine != null) {
        return wrapEntryIterator(
            engine.getEntriesWithSections(jrequest), jrequest,
            EnumSet.of(StandardIteratorWrapperOption.DO_NOT_SORT));
      } else {
        // Without an engine, the native full-text index must be enabled. Otherwise
        // UnavailableFeatureException is thrown rather than an empty result being returned.
        if (!ServerAdmin.getServerDataInterpreter().buildFullTextIndex()) {
          throw new UnavailableFeatureException("Finding entries with sections requires either an"
              + " available preferred external search engine or a TeamPage"
              + "-native full text index.");
        }
        return getEntriesWithSectionsFromFtIndex(jrequest);
      }
    } finally {
      jreq.setEntriesWithSectionsSearch(forSectionsSearch);
    }
  }


  @Override
  public final ProjectActivity getProjectActivity(final CJournalRequest jrequest) {
    // The paging values are read from the request and passed as separate arguments to the
    // subclass's activity computation.
    return getProjectActivity((JournalRequest_) jrequest,
        jrequest.getMaxResults(),
        jrequest.getResultsOffset());
  }


  @Override
  public final GlobalLabelUsageIterator getLabelUsage(final CJournalRequest jrequest,
      final Collection<? extends Project> projects,
      final String labelGroupName,
      final Set<UsageQueryOption> options) {
    return GlobalLabelUsageIterator_.getInstance(this,
        (JournalRequest_) jrequest,
        projects,
        labelGroupName,
        options);
  }


  @Override
  public final LabelActivityIterator getLabelActivity(final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    // The three label-activity overloads build the same label queries as the matching
    // getLabelUsage overloads. They differ only in handing those queries to getLabelActivity.
    return getLabelActivity(
        // all labels
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            // active, inactive or both depending on how we should filter
            jreq.getProject().getLabelNames(jreq.ctx).get(ActiveStatusFilter.get(options)),
            getLabelNameType()),
        // journal request
        jreq,
        // usage options
        options);
  }


  @Override
  public final LabelActivityIterator getLabelActivity(
      final Collection<? extends LabelName> labelNames,
      final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    return getLabelActivity(
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            labelNames,
            getLabelNameType(),
            options.contains(UsageQueryOption.INCLUDE_INACTIVE_LABELS)),
        jreq,
        options);
  }


  @Override
  public final LabelActivityIterator getLabelActivity(final LabelGroup group,
      final CJournalRequest jrequest,
      final Set<UsageQueryOption> options) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest;
    return getLabelActivity(
        LabelsQueryImpl.createInstance(jreq.ctx,
            Label.Status.CURRENT,
            group.getLabels().get(ActiveStatusFilter.get(options)),
            getLabelNameType()),
        jreq,
        options);
  }


  //
  // typed entry access methods
  //


  @Override
  public final EntryIterator getGoals(final CJournalRequest jrequest) {
    // Each typed listing adds an index-type search for the given type name to a child request,
    // then lists the matches.
    return getTypedEntries(jrequest, "goal");
  }


  @Override
  public final EntryIterator getMilestones(final CJournalRequest jrequest) {
    return getTypedEntries(jrequest, "milestone");
  }


  @Override
  public final EntryIterator getTasks(final CJournalRequest jrequest) {
    return getTypedEntries(jrequest, "task");
  }


  @Override
  public final EntryIterator getEvents(final CJournalRequest jrequest) {
    return getTypedEntries(jrequest, "event");
  }


  @Override
  public final EntryIterator getOwnedEntries(final TractionId owningEntryId,
      final CJournalRequest jrequest) {
    Entry entry;
    try {
      // The owning entry is loaded with a full-entry copy of the request. Any authentication or
      // journal failure gives an empty iterator instead of an exception. The owned entries are
      // then fetched with the caller's original request.
      entry = getEntry(owningEntryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return entry.getOwnedEntries(jrequest).getAllEntries();
  }


  @Override
  public final Entry getOwningEntry(final TractionId ownedEntryId, final CJournalRequest jrequest,
      final String systemType) {
    Entry entry;
    try {
      entry = getEntry(ownedEntryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      // Gives null when the owned entry cannot be loaded or read, instead of throwing.
      return null;
    }
    return entry.getOwningEntry(jrequest, systemType);
  }


  @Override
  public final EntryIterator getOwningEntries(final TractionId ownedEntryId,
      final CJournalRequest jrequest, final String systemType) {
    Entry entry;
    try {
      entry = getEntry(ownedEntryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return entry.getOwningEntries(jrequest, systemType).getAllEntries();
  }


  @Override
  public final EntryIterator getOwnedMilestones(
      final TractionId owningEntryId, final CJournalRequest jrequest,
      final boolean includeUnboundMilestones) {
    // Milestones can include those not bound to any owning entry when asked. Tasks and events
    // never do, because the three-argument getTypedEntries passes false.
    return getTypedEntries(jrequest, "milestone", owningEntryId, includeUnboundMilestones);
  }


  @Override
  public final EntryIterator getOwnedTasks(final TractionId owningEntryId,
      final CJournalRequest jrequest) {
    return getTypedEntries(jrequest, "task", owningEntryId);
  }


  @Override
  public final EntryIterator getOwnedEvents(final TractionId entryId,
      final CJournalRequest jrequest) {
    return getTypedEntries(jrequest, "event", entryId);
  }


  @Override
  public final EntryIterator getRelatedGoals(final TractionId entryId,
      final CJournalRequest jrequest) {
    Entry entry;
    try {
      entry = getEntry(entryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return entry.getRelatedGoals(jrequest);
  }


  @Override
  public final EntryIterator getRelatedMilestones(final TractionId entryId,
      final CJournalRequest jrequest) {
    Entry entry;
    try {
      entry = getEntry(entryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return entry.getRelatedMilestones(jrequest);
  }


  @Override
  public final EntryIterator getRelatedEntries(final TractionId entryId,
      final CJournalRequest jrequest) {
    Entry entry;
    try {
      entry = getEntry(entryId, getRequestForFullEntry(jrequest));
    } catch (AuthenticationException | JournalException e) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return entry.getRelatedEntries(jrequest);
  }


  @Override
  public final IdCollectionSet getIdCollections(final Context context, final User user) {
    return user.getIdCollections(context);
  }


  @Override
  public final PageName getPageName(final Project project, final String name,
      final CJournalRequest jrequest) {
    // An invalid project gives null at once. A null project is allowed and is looked up with
    // project ID -1. The request's moderation parameters go to the atoms lookup.
    if (project != null && !project.isValid()) {
      return null;
    }
    return journalInfo.atoms().getCurrentName(project != null ? project.getId() : -1, name,
        ((JournalRequest_) jrequest).getRequestModerationParameters());
  }


  @Override
  public final PageName getPageName(final long pageId, final CJournalRequest jrequest) {
    return journalInfo.atoms().getCurrentName(pageId,
        ((JournalRequest_) jrequest).getRequestModerationParameters());
  }


  @Override
  public final EntryIterator wrapEntryIterator(final EntryIterator entries,
      final CJournalRequest jrequest) {
    // This public overload uses sort, search filter, cap and offset, but no erased filter. The
    // JournalRequest_ overload uses DEFAULT_ENTRY_ITERATOR_WRAP_OPTIONS, which include it.
    return wrapEntryIterator(entries, jrequest,
        EnumSet.of(StandardIteratorWrapperOption.APPLY_SORT_ORDER,
            StandardIteratorWrapperOption.SEARCH_FILTER,
            StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
            StandardIteratorWrapperOption.SKIP_TO_START_OFFSET));
  }


  @Override
  public final Icon getIcon(final String url, final CJournalRequest jrequest,
      final boolean shouldRetrieveExternal, final boolean shouldCacheExternal) {
    // Null and blank URLs both trim to empty and return null before a timer starts. This also
    // ensures getIconImpl can read the first character.
    final String useUrl = StringUtils.trimToEmpty(url);
    if (useUrl.isEmpty()) {
      return null;
    }
    try (Resource runningTimer = Stats.getIcon.getTimer().start()) {
      return getIconImpl(useUrl, jrequest, shouldRetrieveExternal, shouldCacheExternal);
    }
  }


  @Override
  public final AttachmentIterator getAttachments(final FileRequest<Attachment> fileRequest) {
    final Context context = fileRequest.getContext();
    final CJournalRequest jrequest = fileRequest.getJournalRequest();
    try (Resource runningTimer = Stats.getAttachments.getTimer().start()) {
      // The search engine path is taken only when the file request prefers it and the user's
      // preferences name an engine. Otherwise attachments are gathered natively.
      if (fileRequest.preferSearchEngineQuery()) {
        final SearchEngine engine =
            context.getPersonal().getPreferences().getSearchEngine();
        if (engine != null) {
          return getAttachmentsFromSearchEngine(jrequest, fileRequest, engine);
        }
      }
      return getAttachmentsNative(jrequest, fileRequest);
    }
  }


  @Override
  public final CIdCollection getIdCollection(final Context context, final String collectionKey) {
    Objects.requireNonNull(context, "Context");
    // A collection key has the form user|title and is split at the first pipe. For "editor |
    // Favorites", the user name is "editor" and the title is "Favorites" after trimming. Blank
    // keys, keys without a pipe, unknown users and missing titles each throw their own message
    // exception.
    if (StringUtils.isBlank(collectionKey)) {
      throw new MessageException("No collection key.");
    }

    int pipe = collectionKey.indexOf('|');
    if (pipe == -1) {
      throw new MessageException("The supplied string doesn't seem to be a collection key.");
    }

    final String userName = StringUtil.getTrimmedSubstring(collectionKey, 0, pipe);
    final User user = context.getSdkFactory().createUser(userName);

    if (!user.isValid()) {
      throw new GenericNotFoundMessageException("No such user '" + userName + "'.");
    }

    final String collectionTitle = StringUtil.getTrimmedSubstring(collectionKey, pipe + 1);
    final CIdCollection ret = user.getIdCollections(context).getCollection(collectionTitle);
    if (ret == null) {
      throw new GenericNotFoundMessageException(user.getDisplayName()
          + " does not have a collection '" + collectionTitle + "'.");
    }
    return ret;
  }


  @Override
  public final EntrySet getWorklist(final CJournalRequest jrequest, final User user) {
    Objects.requireNonNull(user, "User");
    // Built-in accounts are rejected up front. The returned set calls the provider to evaluate the
    // worklist when it needs entries, and its URL generator targets the single-user page keyed
    // userprofile_tasks_worklist.
    if (user.isBuiltInAccount()) {
      throw new MessageException("Target user is a built-in account.");
    }
    return DynamicEntrySet.createSimpleInstance(jrequest,
        worklistEntriesProvider(user),
        urlgen -> urlgen.singleUser(user, "userprofile_tasks_worklist"));
  }


  private static final Function<CJournalRequest, EntryIterator> worklistEntriesProvider(
      final User worklistUser) {
    return jrequest -> {
      // Each evaluation of the provider is timed separately under Stats.getWorklist.
      try (Resource runningTimer = Stats.getWorklist.getTimer().start()) {
        return getWorklistEntry(jrequest, worklistUser);
      }
    };
  }


  private static final EntryIterator getWorklistEntry(final CJournalRequest jrequest,
      final User worklistUser) {
    final Context context = jrequest.getContext();
    // Runs a named SDL routine with the worklist user as the scope's current user and the given
    // request as its current request. The entries produced by that evaluation are returned.
    final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context,
        "com.bralatix.sdl.tasks.worklist#for-each-entry");
    final Scope scope = eval.getScope();
    scope.setCurrentUser(worklistUser);
    scope.setCurrentJournalRequest(jrequest);
    return SdkServiceUtil.getEntriesFromSdlEvaluation(eval);
  }


  @Override
  public final List<Long> getListOrder(final Context context, final ListContext list)
      throws AuthenticationException {
    try (Resource runningTimer = Stats.getListOrder.getTimer().start()) {
      // checkEditX on the list runs before the authoritative order is read as super user, so the
      // elevated read happens only after the edit check has passed.
      list.checkEditX(context);
      return ListOrderRequestTask.getAuthoritativeListOrderAsSuper(context, list);
    }
  }


  @Override
  public final Date getFirstEntryDate(final Context context, final Project project) {
    // The first and last dates share one query helper and differ only in the sort order code
    // passed to it.
    return getFirstEntryResultDate(context, project, 1);
  }


  @Override
  public final Date getLastEntryDate(final Context context, final Project project) {
    return getFirstEntryResultDate(context, project, 2);
  }


  @Override
  public final RefreshResults<Entry> computeEntryRefreshResults(
      final CJournalRequest.EntryRefreshParameters params) {
    return SimpleRefreshResults.computeForEntries(params);
  }


  @Override
  public final TabularUsersReport getBasicUsersReport(final Context context,
      final StandardTabularReportFormat format, final Set<TabularUsersReport.Column> columns)
      throws AuthenticationException {
    return BasicTabularUsersReport.createInstance(context, format, columns);
  }


  @Override
  public TabularProjectsReport getBasicProjectsReport(final Context context,
      final StandardTabularReportFormat format, final Set<TabularProjectsReport.Column> columns)
      throws AuthenticationException {
    return BasicTabularProjectsReport.createInstance(context, format, columns);
  }


  //
  // general data structures
  //


  public final JournalDataInterpreter getJournalDataInterpreter() {
    return journalInfo.getJournalDataInterpreter();
  }


  //
  // protected services
  //


  public abstract int[] getMergedLabelUsage(JournalRequest_ jreq,
      List<Collection<LabelName>> labelNamesByProject);


  //
  // implementation details
  //


  public abstract Class<? extends LabelName_> getLabelNameType();


  /**
   * wrap with standard filter operations
   */
  public final EntryIterator wrapEntryIterator(EntryIterator ret, final JournalRequest_ jreq) {
    // Internal callers get the default options, which include the erased filter; the public
    // CJournalRequest overload does not.
    return wrapEntryIterator(ret, jreq, DEFAULT_ENTRY_ITERATOR_WRAP_OPTIONS);
  }


  public final EntryIterator getRawHistory(final TractionId entry, final JournalRequest_ jreq) {
    // An EntryOutOfRangeException from loading the raw history is rethrown unchecked. Each version
    // is then screened by the request's permission-check filter.
    final EntryIterator iter;
    try {
      iter = new CollectionEntryIterator(getRawHistoryEntries(entry, jreq), 2);
    } catch (EntryOutOfRangeException e) {
      throw new TractionRuntimeException(e);
    }
    return new FilteringEntryIterator(iter, EntryFilters.getPermissionCheckFilter(jreq));
  }


  private static final <I extends TractionIterator<?>> I getSkippingCappedIterator(final I iter,
      JournalRequest_ jreq,
      final Set<StandardIteratorWrapperOption> wrapOptions,
      final BiFunction<I, String, I> getForPreviousChunkLastResultId,
      final BiFunction<I, Integer, I> getForOffset,
      final BiFunction<I, CJournalRequest, I> getCapped) {
    // Chunk continuation takes precedence over a numeric offset. When the request names the
    // previous chunk's last result, iteration resumes after it and the offset is folded into a
    // child request. With max 50 and offset 20, the child gets max 30 and offset 0, and the cap
    // reads from that child.
    if (wrapOptions.contains(StandardIteratorWrapperOption.SKIP_TO_NEXT_CHUNK_RESULT)) {
      final String resultId = jreq.getPreviousChunkLastResultId();
      if (resultId != null) {
        jreq = jreq.getOrCreateChildRequest(); // Create or get child request.
        final int offset = jreq.getResultsOffset();
        final int newMax = jreq.getMaxResults() - offset;
        jreq.setResultsOffset(0);
        jreq.setMaxResults(newMax);
        Debug.explain.println("Applying previous chunk last result ID ", resultId,
            " ignoring offset ", offset, "; new max = ", newMax);
        return getCappedIterator(getForPreviousChunkLastResultId.apply(iter, resultId), jreq,
            wrapOptions, getCapped);
      }
    }

    // Otherwise a positive offset is applied by skipping on the already-capped iterator. An offset
    // of zero or less only caps.
    if (wrapOptions.contains(StandardIteratorWrapperOption.SKIP_TO_START_OFFSET)) {
      final int offset = jreq.getResultsOffset();
      if (offset > 0) {
        Debug.explain.println("Applying offset ", offset, ".");
        return getForOffset.apply(getCappedIterator(iter, jreq, wrapOptions, getCapped), offset);
      }
    }

    return getCappedIterator(iter, jreq, wrapOptions, getCapped);
  }


  private static final <I extends TractionIterator<?>> I getCappedIterator(final I iter,
      final JournalRequest_ jreq,
      final Set<StandardIteratorWrapperOption> wrapOptions,
      final BiFunction<I, CJournalRequest, I> getCapped) {
    // The cap is built entirely by the supplied factory, which receives the request to read its
    // maximum.
    if (wrapOptions.contains(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP)) {
      return getCapped.apply(iter, jreq);
    }
    return iter;
  }


  public final EntryIterator wrapEntryIterator(EntryIterator wrap,
      final CJournalRequest jrequest,
      final Set<StandardIteratorWrapperOption> wrapperTypes) {
    // filter first
    EntryIterator ret = getFilteredEntryIterator(wrap, jrequest, wrapperTypes);

    if (!wrapperTypes.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
      ret = EntrySort.getSortedIterator(ret, jrequest);
    }

    // An iterator that is empty after filtering and sorting is returned as is, with no limit,
    // paging or timeout wrappers.
    if (ret.hasNext()) {
      if (wrapperTypes.contains(StandardIteratorWrapperOption.MINIMUM_RESULTS_LIMIT)) {
        final int min = jrequest.getMinResults();
        // A minimum of zero or less leaves the iterator alone. Otherwise the minimum and the
        // request's focus range go to MinLimitingEntryIterator, which ends up inside the skip and
        // cap wrappers.
        if (min > 0) {
          ret = new MinLimitingEntryIterator(ret, min, jrequest.getFocusRange());
        }
      }

      ret = getSkippingCappedIterator(ret, (JournalRequest_) jrequest, wrapperTypes,
          SkipToStartEntryIterator::getInstanceForPreviousChunkLastResultId,
          SkipToStartEntryIterator::getInstanceForOffset,
          CapEntryIterator::getInstanceForMax);

      // The timeout wrapper is outermost, so it covers the skip, cap and minimum wrappers as well
      // as the filtered source.
      ret = new RequestTimeoutEntryIterator(ret);
    }

    return ret;
  }


  public static final PageNameIterator wrapPageNameIterator(PageNameIterator wrap,
      JournalRequest_ jreq) {
    return wrapPageNameIterator(wrap, jreq, PAGE_NAME_ITERATOR_WRAP_OPTIONS);
  }


  public static final PageNameIterator
      wrapPageNameIterator(PageNameIterator wrap, JournalRequest_ jreq,
          Set<StandardIteratorWrapperOption> wrapOptions) {
    PageNameIterator ret = wrap;

    // Page names are sorted by the request's sort order unless DO_NOT_SORT is set, then run
    // through the same chunk, offset and cap logic as entries. Unlike entries, they get no filter
    // and no timeout step.
    if (!wrapOptions.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
      ret = PageNameSort.getSortedIterator(wrap, jreq.getSortOrder());
    }

    ret = getSkippingCappedIterator(ret, jreq, wrapOptions,
        SkipToStartPageNameIterator::getInstanceForPreviousChunkLastResultId,
        SkipToStartPageNameIterator::getInstanceForOffset,
        CapPageNameIterator::getInstanceForMax);

    return ret;
  }


  public static final PageNameOperationIterator wrapPageNameOperationIterator(
      PageNameOperationIterator wrap,
      JournalRequest_ jreq) {
    return wrapPageNameOperationIterator(wrap, jreq, PAGE_NAME_OPERATION_ITERATOR_WRAP_OPTIONS,
        2);
  }


  public static final PageNameOperationIterator
      wrapPageNameOperationIterator(PageNameOperationIterator wrap, final JournalRequest_ jreq,
          Set<StandardIteratorWrapperOption> wrapOptions, final int defaultSorting) {
    PageNameOperationIterator ret = wrap;
    // Page name operations follow a different order: sort with the given default sorting, cap when
    // the maximum is not -1, then advance past the offset on the capped iterator.
    // Iterators.advance consumes elements eagerly, and a negative offset is treated as zero.
    if (!wrapOptions.contains(StandardIteratorWrapperOption.DO_NOT_SORT)) {
      ret = PageNameOperationSort.getSortedIterator(wrap, jreq.getSortOrder(), defaultSorting);
    }
    if (wrapOptions.contains(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP)) {
      final int max = jreq.getMaxResults();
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
   * Builds a preview entry from an unsaved entry record, after checking that the requesting
   * user may author (and, if needed, publish) in the record's space.
   */
  @Beta
  public final Entry getPreview(final CJournalRequest jrequest,
      final ContentEntryRecord record,
      final List<PageNameState> pageNames)
      throws AuthenticationException {

    // All four null checks run before the erasure and security checks, so a record without an ID
    // or space fails at once with a NullPointerException naming the missing part.
    Objects.requireNonNull(jrequest, "journal request");
    Objects.requireNonNull(record, "entry record");
    Objects.requireNonNull(record.tractionId, "record space/ID");
    Objects.requireNonNull(record.tractionId.project, "space");

    if (record instanceof ErasureRecord) {
      throw new MessageException("Preview not supported for erasures.");
    }

    // cast once at the top
    final JournalRequest_ jreq = (JournalRequest_) jrequest;

    final Context_ ctx = jreq.ctx;

    // look up the project
    final Project project = record.tractionId.project.getProject(journalInfo.atoms());

    // check: author creating a new entry, including attachments
    // check: owner creating a new published version
    {
      // Author rights are always required, and publish-own rights only for records marked
      // published. A record carrying attachments also needs the right to create new attachments,
      // and a failure throws the project access-denied exception.
      jreq.ctx.security().checkAuthorX(project);
      if (record.published) {
        jreq.ctx.security().checkPublishOwnX(project);
      }
      if (record.attachments != null && !record.attachments.isEmpty()) {
        if (!jreq.ctx.security().checkCreateNewAttachmentQ(project)) {
          throw SecurityExceptionUtil.projectAccessDeniedException(jreq.getUser());
        }
      }
    }

    // The base getPreviewImpl throws NotQuiteImplementedException, so a preview is produced only
    // by subclasses that override it. The checks above run either way.
    return getPreviewImpl(jreq, record, pageNames);
  }


  protected Entry getPreviewImpl(final JournalRequest_ jreq,
      final ContentEntryRecord record,
      final List<PageNameState> pageNames) {
    throw new NotQuiteImplementedException();
  }


  /**
   * Subclasses supply the lookups. Each kind has three overloads, taking the bare ID, the ID plus
   * its reference, or the ID plus its search result, and the public getEntry and getExactEntry
   * methods choose among them.
   */
  protected abstract Entry getEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq)
      throws AuthenticationException, JournalException;


  protected abstract Entry getEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq, final Reference reference)
      throws AuthenticationException, JournalException;


  protected abstract Entry getEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq, final SearchResult<?> searchResult)
      throws AuthenticationException, JournalException;


  protected abstract Entry getExactEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq)
      throws AuthenticationException, JournalException;


  protected abstract Entry getExactEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq, final Reference reference)
      throws AuthenticationException, JournalException;


  protected abstract Entry getExactEntryImpl(final TractionId entryId,
      final JournalRequest_ jreq, final SearchResult<?> searchResult)
      throws AuthenticationException, JournalException;


  /**
   * Lists entries for a whole request. getEntriesWithSectionsFromFtIndex calls it directly, and
   * the typed listings reach it through getEntries with a child request carrying extra search
   * terms.
   */
  protected abstract EntryIterator getEntriesImpl(final CJournalRequest jreq);


  /**
   * Receives the de-duplicated, order-preserving ID set built by the private getEntries. The exact
   * flag comes from getEntries or getExactEntries.
   */
  protected abstract EntryIterator getEntriesImpl(
      final SequencedSet<TractionId> entryIds,
      final JournalRequest_ jreq, final boolean exact);


  protected abstract EntryIterator getStatusChangedImpl(final JournalRequest_ jreq,
      final int entryType, final ReferenceTypeCode referenceType);


  protected abstract ProjectActivity getProjectActivity(final JournalRequest_ jreq,
      final int max,
      final int offset);


  protected final Attachment getAttachmentImpl(final TractionId id,
      final CJournalRequest jrequest,
      final SearchResult<?> searchResult)
      throws AuthenticationException, DocumentLoadFailedException {
    // Same repository lookup as getAttachment, but the search result is passed through and no type
    // or item-number check is made.
    FileRepository files = journalInfo.getFileRepository();
    try (Resource runningTimer = Stats.getAttachment.getTimer().start()) {
      return files.getAttachment(jrequest,
          files.getAttachmentInfo(jrequest.getContext(), id),
          null, searchResult, false);
    }
  }


  // thread stuff

  protected final List<Entry> getFlattenedThread(Entry member,
      final CJournalRequest jrequest,
      final boolean includeRoot) {

    // A member with no comment root is treated as the root itself, so passing a top-level entry
    // flattens its own thread.
    final Item rootItem = member.getCommentRoot();
    final Entry rootEntry = rootItem == null ? member : rootItem.getEntry();
    return getExpandedCommentsForEntry(rootEntry, jrequest, includeRoot);
  }


  private final List<Entry> getFlattenedThread(final TractionId threadMember,
      final CJournalRequest jrequest,
      final boolean includeRoot)
      throws AuthenticationException, JournalException {

    // The member is loaded through getEntry, so an invalid ID or unreadable entry throws before
    // any flattening.
    return getFlattenedThread(getEntry(threadMember, jrequest), jrequest, includeRoot);
  }


  private final void sortFlattenedThreadAndSetThreadPosition(final List<Entry> threadEntries) {
    // Sorting newest first and counting down assigns positions from size down to 1. With three
    // entries, the newest gets 3 and the oldest 1. The cast requires each entry to be an
    // AbstractEntry.
    threadEntries.sort(EntrySort.CREATION_DATE_DESCENDING_ORDER);
    int order = threadEntries.size();
    for (final Entry e : threadEntries) {
      ((AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) e).setThreadPosition(order);
      --order;
    }
  }


  protected final List<Entry> getFlattenedSubThread(Entry localRootEntry,
      final CJournalRequest jrequest, final boolean includeLocalRoot) {

    // There is no root lookup here. The given entry is the local root, so only its descendants,
    // plus itself when asked, are included.
    return getExpandedCommentsForEntry(localRootEntry, jrequest, includeLocalRoot);
  }


  private final List<Entry> getFlattenedSubThread(final TractionId threadMember,
      final CJournalRequest jrequest, final boolean includeLocalRoot)
      throws AuthenticationException, JournalException {

    return getFlattenedSubThread(getEntry(threadMember, jrequest), jrequest, includeLocalRoot);
  }


  private final List<Entry> getExpandedCommentsForEntry(final Entry rootEntry,
      final CJournalRequest jrequest, final boolean includeRoot) {
    // collect the root (if requested) and all nested comments, then order them by creation date
    Set<Entry> entries = new LinkedHashSet<>();
    // The root goes in first when requested. The LinkedHashSet drops any entry reached twice, and
    // the sort that follows replaces insertion order.
    if (includeRoot) {
      entries.add(rootEntry);
    }
    // Comments are expanded with a copy of the request set to volume 'c', so the caller's request
    // keeps its own volume.
    expandCommentsForEntry(rootEntry, getRequestForExpandedComments(jrequest), entries);
    final List<Entry> ret = new ArrayList<>(entries);
    sortFlattenedThreadAndSetThreadPosition(ret);
    return ret;
  }


  private final CJournalRequest getRequestForExpandedComments(final CJournalRequest jrequest) {
    final JournalRequest_ jreq = (JournalRequest_) jrequest.copy();
    jreq.setVolume('c');
    return jreq;
  }


  private final void expandCommentsForEntry(final Entry localThreadRoot,
      final CJournalRequest jrequest, final Set<Entry> ret) {
    // The walk is depth-first: each comment is added before its own replies are expanded, so the
    // recursion goes as deep as the deepest reply nesting.
    final CommentThread thread = localThreadRoot.getCommentThread(jrequest);
    Iterator<? extends Entry> comments = thread.getComments();
    while (comments.hasNext()) {
      final Entry e = comments.next();
      ret.add(e);
      expandCommentsForEntry(e, jrequest, ret);
    }
  }


  protected final EntryIterator getEntriesWithSectionsFromFtIndex(final CJournalRequest jrequest) {
    JournalRequest_ jreq = (JournalRequest_) jrequest;
    try {
      try (Resource runningTimer = Stats.getEntriesWithSections.getTimer().start()) {
        // A child request carries the added search, so the caller's request is not changed. The
        // case-sensitive content match on ThisArticleHasSections is combined with any search
        // already present, and search is marked active before the listing runs.
        jreq = jreq.createChildRequest();
        final SearchExpression sectionsFtSearch = jreq.ctx.getSdkFactory()
            .createPrefixExpression(
                SearchExpressionBuilder.FUNCTION_CONTENT_CASE_SENSITIVE
                    .getInfix("ThisArticleHasSections"),
                jreq.getProject());
        jreq.addConjunctionOrSetSearch(sectionsFtSearch);
        jreq.setSearchActive(true);
        return getEntriesImpl(jreq);
      }
    } catch (InvalidSearchException e) {
      // A failure to build the expression becomes an unchecked MessageException with the cause
      // attached.
      throw new MessageException(
          "Unable to create a search expression to find entries with sections", e);
    }
  }


  protected final CJournalRequest getRequestForFullEntry(final CJournalRequest jrequest) {
    // Returns a copy with volume 'c'. The ownership and relation lookups use it to load an entry
    // without changing the caller's request.
    final JournalRequest_ jreq = (JournalRequest_) jrequest.copy();
    jreq.setVolume('c');
    return jreq;
  }


  protected final EntryIterator getFilteredEntryIterator(final EntryIterator iter,
      final CJournalRequest jrequest,
      final Set<StandardIteratorWrapperOption> options) {
    // An empty source skips building the filter, and a null combined filter also leaves the
    // iterator unwrapped.
    if (!iter.hasNext()) {
      return iter;
    }
    final Predicate<? super Entry> filter = getEntryFilter(jrequest, options);
    if (filter == null) {
      return iter;
    }
    return new FilteringEntryIterator(iter, filter);
  }


  /**
   * combine the entry filters selected by the options; null if none applies
   */
  protected final Predicate<? super Entry> getEntryFilter(final CJournalRequest jrequest,
      final Set<StandardIteratorWrapperOption> options) {
    // Filters are collected in a fixed order and combined with a logical AND. The duplicate-skip
    // and custom filters are added unless switched off, so even an empty options set can yield a
    // filter. Null comes back only when nothing applies.
    final List<Predicate<? super Entry>> filters = new ArrayList<>();
    if (options.contains(StandardIteratorWrapperOption.ERASED_FILTER)) {
      filters.add((Predicate<Entry>) e -> !e.wasErased());
    }
    if (options.contains(StandardIteratorWrapperOption.META_FILTER)) {
      final FqidPredicate metaFilter = EntryFilters.getRequestedAuthorsAndIndexTypesFilter(
          journalInfo, (JournalRequest_) jrequest);
      if (metaFilter != null) {
        filters.add(metaFilter.toEntryFilter());
      }
    }
    if (options.contains(StandardIteratorWrapperOption.SEARCH_FILTER)) {
      // The search-hit filter is added only when EntryFilters returns one.
      CollectionsUtil.addIfNotNull(EntryFilters.getSearchHitFilter(jrequest), filters);
    }
    if (options.contains(StandardIteratorWrapperOption.READ_PERMISSION_FILTER)) {
      filters.add(EntryFilters.getVisibilityCheckFilter(jrequest));
    }
    if (options.contains(StandardIteratorWrapperOption.MODERATION_STATUS_FILTER)) {
      filters.add(EntryFilters.getStatusCheckFilter(jrequest));
    }
    if (!options.contains(StandardIteratorWrapperOption.DO_NOT_SKIP_ENTRIES)) {
      CollectionsUtil.addIfNotNull(EntryFilters.getDuplicateCheckFilter(
          ((JournalRequest_) jrequest).getEntriesToSkip()), filters);
    }
    if (!options.contains(StandardIteratorWrapperOption.DO_NOT_APPLY_CUSTOM_FILTER)) {
      CollectionsUtil.addIfNotNull(jrequest.getCustomFilter(), filters);
    }
    if (filters.isEmpty()) {
      return null;
    }
    return PredicatesUtil.and(filters);
  }


  private final List<? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getRawHistoryEntries(
      final TractionId entry,
      final JournalRequest_ jreq)
      throws EntryOutOfRangeException {
    // Each history record from the journal metadata becomes an entry for the request.
    // Stream.toList makes the resulting list unmodifiable.
    return journalInfo.meta().getHistory(entry.getFqid()).stream()
        .map(entryInfo -> entryInfo.getEntry(jreq))
        .toList();
  }


  private final EntryIterator getTypedEntries(final CJournalRequest jrequest,
      final String indexEntryType) {
    return getEntries(getTypedEntriesChildRequest((JournalRequest_) jrequest, indexEntryType));
  }


  private static final JournalRequest_
      getTypedEntriesChildRequest(final JournalRequest_ jreq, final String indexEntryType) {
    // A child request keeps the index-type search off the caller's request. The type name is
    // combined with any existing search, or set as the only search.
    final JournalRequest_ useRequest = jreq.createChildRequest();
    SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(useRequest,
        ImmutableSet.of(indexEntryType));
    return useRequest;
  }


  private final EntryIterator getTypedEntries(final CJournalRequest jrequest,
      final String indexEntryType,
      final TractionId entryLabelId) {
    return getTypedEntries(jrequest, indexEntryType, entryLabelId, false);
  }


  private final EntryIterator getTypedEntries(final CJournalRequest jrequest,
      final String indexEntryType,
      final TractionId entryLabelId,
      final boolean includeUnboundOfSameType) {
    final JournalRequest_ jreq = getTypedEntriesChildRequest((JournalRequest_) jrequest,
        indexEntryType);

    // Without an owning entry ID, only the type restriction applies.
    if (entryLabelId == null) {
      return getEntries(jreq);
    }

    final LabelName entryLabelName = getEntryLabelName(entryLabelId, jreq);
    // A null label name means the owning entry is unreadable, missing, or has no label yet. The
    // reason was already logged by getEntryLabelName, and an empty iterator is returned.
    if (entryLabelName == null) {
      // error message already logged
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }

    final StringBuilder expressionSpec = new StringBuilder();
    expressionSpec.append(entryLabelName.getRapidSelectorFormat());
    // When unbound entries are wanted, the expression becomes "<selector> OR f(<systemType>:)", so
    // entries matching that f(...) term are accepted as well.
    if (includeUnboundOfSameType) {
      expressionSpec.append(" OR f(");
      expressionSpec.append(entryLabelName.getSystemType());
      expressionSpec.append(":)");
    }

    try {
      jreq.addConjunctionOrSetSearch(
          SearchExpressionBuilder.createSearchExpressionFromInfix(jrequest, expressionSpec.toString()));
      jreq.setSearchActive(true);
    } catch (InvalidSearchException e) {
      Debug.logWarning(Debug.sdk, e, "The infix search expression " + expressionSpec
          + " does not seem to be valid");
    }
    return getEntries(jreq);
  }


  /**
   * get the label name for the requested entry ID, without throwing exceptions for invisible
   * entries etc.
   */
  private static final LabelName getEntryLabelName(final TractionId entryLabelId,
      final JournalRequest_ jreq) {
    // Visibility is checked with the query-only form, so an unreadable entry gives null and an
    // info log instead of an exception.
    if (!jreq.ctx.getSecurityManager().checkReadInModeQ(entryLabelId)) {
      Debug.logInfo(Debug.sdk, "Can't query for invisible entry's label (" + entryLabelId + ")");
      return null;
    }

    // The label is read from the original entry, so the ID is mapped to its original before the
    // metadata lookup.
    final TractionId originalEntryId = entryLabelId.getOriginal();
    final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo;
    try {
      entryInfo = Engine.meta.getEntryInfo(originalEntryId.getFqid(), true);
    } catch (EntryOutOfRangeException e) {
      Debug.logInfo(Debug.sdk, e, "Can't query for non-existent entry's label (" + entryLabelId
          + ")");
      return null;
    }

    final LabelName entryLabelName = entryInfo.getEntryLabelName();
    // A label name that reports isNew is treated like a missing label, and null is returned.
    if (entryLabelName.isNew()) {
      Debug.logInfo(Debug.sdk, "Can't query for entry label because it doesn't exist ("
          + entryLabelId + ")");
      return null;
    }

    return entryLabelName;
  }


  private final Icon getIconImpl(final String url, final CJournalRequest jrequest,
      final boolean shouldRetrieveExternal, final boolean shouldCacheExternal) {
    final Context context = jrequest.getContext();
    // URLs starting with '/' are looked up in the journal: a standard server icon is tried first,
    // then the journal file at that URL. Non-image files give NO_ICON_FOR_CONTENT_URL, and any
    // failure gives NO_ICON_FOR_OTHER_URL with a warning.
    if (url.charAt(0) == '/') {
      // it could be a standard server icon, check it out.
      final Icon standardIcon = context.getServer().getStandardIcon(url);
      if (standardIcon != null) {
        return standardIcon;
      }

      try {
        final File file = getFile(url, jrequest);
        if (file.isImage()) {
          return file.getImage(jrequest);
        } else {
          return Journal.NO_ICON_FOR_CONTENT_URL;
        }
      } catch (Exception e) {
        Debug.logWarning(Debug.sdk, e, "Can't load icon for URL " + url);
        return Journal.NO_ICON_FOR_OTHER_URL;
      }

    } else if (UrlUtil.isFileUrl(url)) {
      // file URLs get no icon
      return Journal.NO_ICON_FOR_OTHER_URL;
    } else {
      // It's outside the journal, so let the SDK factory deal with it
      return new SimpleIcon(
          context.getSdkFactory()
              .getIconFileForUrl(url, shouldRetrieveExternal, shouldCacheExternal));
    }

  }


  private final Predicate<Attachment>
      getAttachmentFilterForEntryFilter(final CJournalRequest jrequest,
          final Set<StandardIteratorWrapperOption> options) {
    // The entry filter is built from META_FILTER and SEARCH_FILTER, plus the duplicate-skip and
    // custom filters that getEntryFilter adds by default. Each attachment is then judged by its
    // owning entry.
    final Predicate<? super Entry> entryFilter = getEntryFilter(jrequest,
        EnumSet.of(StandardIteratorWrapperOption.META_FILTER,
            StandardIteratorWrapperOption.SEARCH_FILTER));
    if (entryFilter == null) {
      return null;
    }

    return (attachment) -> entryFilter.test(attachment.getOwningEntry());
  }


  private final AttachmentIterator getAttachmentsFromSearchEngine(final CJournalRequest jrequest,
      final FileRequest<Attachment> fileRequest, final SearchEngine engine) {
    // The entry-derived filter is added to the file request's custom filter before the query runs,
    // so hits whose owning entries fail it are dropped.
    fileRequest.addConjunctionOrSetCustomFilter(
        getAttachmentFilterForEntryFilter(jrequest,
            EnumSet.of(StandardIteratorWrapperOption.META_FILTER,
                StandardIteratorWrapperOption.SEARCH_FILTER)));

    // The engine query is built from the parameters below and run for the request. Its result
    // iterator is converted to attachments using the file request.
    return engine
        .createQuery(jrequest.getContext(),
            new AttachmentsSearchQueryParameters(jrequest, fileRequest))
        .run(jrequest)
        .getSearchResultIterator().toAttachmentIterator(jrequest, fileRequest);
  }


  private final AttachmentIterator getAttachmentsNative(final CJournalRequest jrequest,
      final FileRequest<Attachment> fileRequest) {
    // The custom file filter is read first, and each entry's attachments are filtered by it.
    final Predicate<? super Attachment> fileFilter = fileRequest.getCustomFilter();

    final JournalRequest_ jreq = ((JournalRequest_) jrequest).createChildRequest();

    // Paging moves from the entry request to the file request. With offset 20 and max 50, the file
    // request gets offset 20 and max 30, and the entry request gets offset 0 and no cap (-1). When
    // max is zero or less, it stays as it was and nothing is subtracted.
    int offset = jreq.getResultsOffset();
    if (offset > 0) {
      fileRequest.setOffset(offset);
      jreq.setResultsOffset(0);
    }

    int max = jreq.getMaxResults();
    if (max > 0) {
      max -= offset;
      fileRequest.setMaxResults(max);
      jreq.setMaxResults(-1);
    }

    final int min = jreq.getMinResults();
    // A positive minimum is removed from the entry request.
    if (min > 0) {
      jreq.setMinResults(-1);
    }

    // translate sort parameters; unsupported sort orders fall back to the default
    switch (jreq.getSortOrder()) {
      // Sort codes 0, 1 and 2 are kept, and any other code is replaced with SORT_NEWEST_FIRST.
      case 0:
      case 1:
      case 2:
        break;
      default:
        jreq.setSortOrder(CJournalRequest.SORT_NEWEST_FIRST);
        break;
    }

    // When the previous chunk ended on an attachment, the rest of that attachment's entry is
    // collected first. The request's resume ID is then replaced with the string form of that
    // attachment's fqid for the entry listing that follows.
    final String previousChunkLastAttachmentDocumentId = jreq.getPreviousChunkLastResultId();
    final TractionId previousChunkLastAttachmentTractionId =
        AttachmentType.getAttachmentId(jreq.getContext(), previousChunkLastAttachmentDocumentId);
    final List<Attachment> continuedFromSameEntryAsLastResult;
    if (previousChunkLastAttachmentTractionId == null) {
      continuedFromSameEntryAsLastResult = null;
    } else {
      continuedFromSameEntryAsLastResult =
          getAttachmentsContinuedFromSameEntry(jreq,
              previousChunkLastAttachmentTractionId,
              max);
      jreq.setPreviousChunkLastResultId(
          String.valueOf(previousChunkLastAttachmentTractionId.getFqid()));
    }

    final Iterable<Attachment> results;
    // If the leftovers from the previous entry already fill max, only they are returned and no
    // entry query runs.
    if (continuedFromSameEntryAsLastResult != null && max > 0 &&
        continuedFromSameEntryAsLastResult.size() >= max) {
      // we have a full batch
      results = continuedFromSameEntryAsLastResult;
    } else {
      // The lambda is an Iterable, so the entry query runs each time iteration starts, not when
      // the lambda is built. Entries without attachments are skipped, and the rest are
      // concatenated in entry order.
      final Iterable<Attachment> entry2attachments = () -> {
        final Iterator<AttachmentIterator> allResults =
            getEntries(jreq).stream()
                .map((entry) -> entry.getAttachments(fileFilter))
                .filter(TractionIterator::hasNext).iterator();
        return Iterators.concat(allResults);
      };

      // Null or empty leftovers mean the listing starts from the entries; otherwise the leftovers
      // come first.
      if (CollectionsUtil.isNullOrEmpty(continuedFromSameEntryAsLastResult)) {
        results = entry2attachments;
      } else {
        // continuedFromSameEntryAsLastResult didn't fill the batch,
        // so continue with the attachments of the following entries
        results = Iterables.concat(continuedFromSameEntryAsLastResult, entry2attachments);
      }
    }

    AttachmentIterator iter = new CollectionAttachmentIterator(results);
    // The final cap enforces max over the leftovers and the later entries together.
    if (max > 0) {
      iter = new CapAttachmentIterator(iter, max, jreq);
    }
    return iter;
  }


  private final List<Attachment> getAttachmentsContinuedFromSameEntry(final JournalRequest_ jreq,
      final TractionId previousChunkLastAttachmentTractionId,
      final int max) {
    try {
      // The owning entry is found by removing the item part of the attachment ID.
      final Entry entry = jreq.getContext().getJournal()
          .getEntry(previousChunkLastAttachmentTractionId.removeItem(), jreq);
      final List<Attachment> continued = new ArrayList<>();
      // first skip to the attachment following the last one returned
      int lastAttachmentNumber = previousChunkLastAttachmentTractionId.getId();
      int added = 0;
      AttachmentIterator attachments = entry.getAttachments();
      while (attachments.hasNext()) {
        final Attachment attachment = attachments.next();
        int currentAttachmentNumber = attachment.getTractionId().getId();
        // The first loop stops at the last returned attachment, or keeps the first later one if
        // the last no longer exists. The second loop then reads up to max, or to the end when max
        // is zero or less. For last number 3 and attachments 1 to 5 with max 2, the result is 4
        // and 5. With 3 missing, the first loop keeps 4 and the second adds 5.
        if (currentAttachmentNumber > lastAttachmentNumber) {
          continued.add(attachment);
          break;
        } else if (currentAttachmentNumber == lastAttachmentNumber) {
          // we found the last attachment, which is "last", so stop lookin'
          break;
        } else {
          // ignore it, the attachment was earlier than the last grabbed
        }
      }
      // then pull as many as we need out of the iterator
      while (attachments.hasNext() && (max <= 0 || continued.size() < max)) {
        continued.add(attachments.next());
      }
      return continued;
    } catch (Exception e) {
      // Any failure, including a missing or unreadable entry, is logged and gives an empty
      // immutable list, so the listing starts from the entries.
      Debug.logWarning(Debug.sdk, e, "Failed to load entry for attachment "
          + previousChunkLastAttachmentTractionId);
    }
    return ImmutableList.of();
  }


  private final Date getFirstEntryResultDate(final Context context, final Project project,
      final int sortOrder) {
    Objects.requireNonNull(context, "Context");
    Objects.requireNonNull(project, "Project");
    // Project validity is checked after the null checks. A fresh request from
    // createCleanJournalRequest is used, so the caller's own request settings play no part.
    if (!project.isValid()) {
      throw new MessageException("Invalid Project.");
    }

    final JournalRequest jrequest = context.createCleanJournalRequest();
    jrequest.setSortOrder(sortOrder);
    jrequest.setMaxResults(1);
    jrequest.setProject(project);
    // only normal and system entries are considered
    jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of("normal", "system"));
    EntryIterator entries = getEntries(jrequest);
    // Only one entry is asked for, and an empty result gives null instead of an exception.
    return entries.hasNext() ? entries.next().getDateCreated() : null;
  }


  /**
   * Holds the request and file request for the attachment query. The project, statuses and date
   * range are derived from the request, and the sort comes from the file request.
   */
  private static final class AttachmentsSearchQueryParameters extends SearchQuery.AbstractParameters {
    private final CJournalRequest jrequest;
    private final FileRequest<Attachment> fileRequest;


    private AttachmentsSearchQueryParameters(final CJournalRequest jrequest,
        final FileRequest<Attachment> fileRequest) {
      this.jrequest = jrequest;
      this.fileRequest = fileRequest;
    }


    @Override
    public final String getQuery() {
      // Matches all documents; narrowing is left to the type, project, status and date parameters.
      return "*:*";
    }


    @Override
    public final String getQueryType() {
      return "s";
    }


    @Override
    public final String getSortBy() {
      final FileRequest.SortOrder sortOrder;
      // A null file request sorts newest first by creation date.
      if (fileRequest == null) {
        sortOrder = FileRequest.SortOrder.CREATION_DATE_DESCENDING;
      } else {
        sortOrder = fileRequest.getSortOrder();
      }

      final String s;
      switch (sortOrder) {
        case NAME_ALPHABETICAL_DESCENDING:
          s = "-filename";
          break;
        case NAME_ALPHABETICAL_ASCENDING:
          s = "+filename";
          break;
        // Modification-date orders map to creation date, and any sort order not listed yields
        // null.
        case CREATION_DATE_ASCENDING:
        case MODIFICATION_DATE_ASCENDING:
          // modification date sorts by creation date
          s = "+creationdate";
          break;
        case CREATION_DATE_DESCENDING:
        case MODIFICATION_DATE_DESCENDING:
          // modification date sorts by creation date
          s = "-creationdate";
          break;
        default:
          s = null;
          break;
      }
      return s;
    }


    @Override
    public final String getProj() {
      return SearchQuery.getProjForRequest(jrequest);
    }


    @Override
    public final String getStatuses() {
      return SearchQuery.getStatusesStringForRequest(jrequest);
    }


    @Override
    public final String getTypes() {
      return AttachmentType.getSearchQueryTypesString();
    }


    @Override
    public final QueryDateRangeUtil.QueryDateRange getDateRange() {
      return QueryDateRangeUtil.getQueryDateRangeForRequest(jrequest);
    }
  }


  /**
   * The type name appears in both the null message and the invalid-ID message, for example
   * "attachment ID".
   */
  protected static final void checkValidTractionIdX(final TractionId entryId,
      final CJournalRequest jrequest, final String idTypeName) {
    Objects.requireNonNull(entryId, idTypeName + " ID");
    Objects.requireNonNull(jrequest, "journal request");
    if (!entryId.isValid()) {
      throw new MessageException("The requested " + idTypeName + " ID was not valid.");
    }
  }


  /**
   * Used by the JournalRequest_ overload of wrapEntryIterator. It adds ERASED_FILTER to the sort,
   * search, cap and offset options.
   */
  public static final Set<StandardIteratorWrapperOption> DEFAULT_ENTRY_ITERATOR_WRAP_OPTIONS =
      ImmutableSet.of(StandardIteratorWrapperOption.SEARCH_FILTER,
          StandardIteratorWrapperOption.ERASED_FILTER,
          StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
          StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
          StandardIteratorWrapperOption.APPLY_SORT_ORDER);

  /**
   * History leaves out ERASED_FILTER, so erased versions are kept.
   */
  private static final Set<StandardIteratorWrapperOption> HISTORY_ENTRY_ITERATOR_WRAP_OPTIONS =
      ImmutableSet.of(StandardIteratorWrapperOption.SEARCH_FILTER,
          StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
          StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
          StandardIteratorWrapperOption.APPLY_SORT_ORDER);

  /**
   * Thread listings add META_FILTER and READ_PERMISSION_FILTER to the erased and search filters.
   * APPLY_SORT_ORDER is absent, yet wrapEntryIterator still sorts.
   */
  private static final Set<StandardIteratorWrapperOption> THREAD_ENTRY_ITERATOR_WRAP_OPTIONS =
      ImmutableSet.of(StandardIteratorWrapperOption.META_FILTER,
          StandardIteratorWrapperOption.SEARCH_FILTER,
          StandardIteratorWrapperOption.ERASED_FILTER,
          StandardIteratorWrapperOption.READ_PERMISSION_FILTER,
          StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
          StandardIteratorWrapperOption.SKIP_TO_START_OFFSET);

  /**
   * Sub-threads share the same set object as threads, so changing one changes both.
   */
  private static final Set<StandardIteratorWrapperOption> SUB_THREAD_ENTRY_ITERATOR_WRAP_OPTIONS =
      THREAD_ENTRY_ITERATOR_WRAP_OPTIONS;

  /**
   * Page name wrapping never checks APPLY_SORT_ORDER; sorting is controlled only by DO_NOT_SORT.
   */
  private static final Set<StandardIteratorWrapperOption> PAGE_NAME_ITERATOR_WRAP_OPTIONS =
      ImmutableSet.of(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
          StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
          StandardIteratorWrapperOption.APPLY_SORT_ORDER);

  private static final Set<StandardIteratorWrapperOption> PAGE_NAME_OPERATION_ITERATOR_WRAP_OPTIONS =
      ImmutableSet.of(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
          StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
          StandardIteratorWrapperOption.APPLY_SORT_ORDER);


  /**
   * Upper size bound for small result sets; loaded from the server properties and clamped
   * to the range 10..10000.
   */
  private static volatile int maxSmallResultSetUpperSizeBound = 250;

  /**
   * Reads the property and clamps it to 10..10000: 5 becomes 10, 50000 becomes 10000, and 400
   * stays 400. Until this runs, the bound is 250. The field is volatile, so later readers see the
   * new value.
   */
  public static final void initMaxSmallResultSetUpperSizeBound() {
    final int newMaxSmallResultSetUpperSizeBound =
        SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
            "max_small_result_set_upper_size_bound");
    maxSmallResultSetUpperSizeBound =
        Math.min(Math.max(newMaxSmallResultSetUpperSizeBound, 10), 10_000);
  }

  public static final int getMaxSmallResultSetUpperSizeBound() {
    return maxSmallResultSetUpperSizeBound;
  }


  /**
   * Maps IDs to entries lazily. Each iterator call streams the IDs afresh and runs the creator on
   * each one, so iterating twice creates the entries twice.
   */
  protected static final class TractionId2EntryIterable<E extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>>
      implements Iterable<E> {
    private final Collection<? extends TractionId> ids;
    private final Function<? super TractionId, E> creator;


    public TractionId2EntryIterable(final Collection<? extends TractionId> ids,
        final Function<? super TractionId, E> creator) {
      this.ids = ids;
      this.creator = creator;
    }


    @Override
    @Nonnull
    public final Iterator<E> iterator() {
      return ids.stream().map(creator).iterator();
    }
  }


  /**
   * This is an instance field rather than a static one, because the user listing reads this
   * journal's atoms. journalInfo is read only when results are requested, after the constructor
   * has assigned it.
   */
  private final UserSet JOURNAL_USERS_USER_SET = new AbstractUserSet() {
    @Override
    public final com.bralatix.sdk.Entry.UserRole getAssociatedRole() {
      // All users of the journal, so the set stands for no role.
      return null;
    }

    @Override
    protected final UnifiedSearchSource<User> searchSource() {
      // User search goes through the server-wide search factory rather than this journal's atoms.
      return ServerConfiguration.getInstance().getSearchFactory().getUsersSearchSource();
    }


    @Override
    protected final UserIterator getFilteredSortedResults(final ActiveStatusFilter state,
        final UserSet.SortOrder sort) {
      // Users come from the journal's atoms for the requested active state and are sorted in place
      // before being wrapped.
      final List<? extends User_> users = journalInfo.atoms().getUsers(state);
      UserSort.sort(users, sort);
      return new CollectionUserIterator(users);
    }
  };


  /**
   * Shared by all methods for names, metadata, atoms, files and data interpretation. It is
   * assigned once in the constructor and, being final, never replaced.
   */
  final protected J journalInfo;


  protected AbstractJournalImpl(final J journalInfo) {
    this.journalInfo = journalInfo;
  }

}
