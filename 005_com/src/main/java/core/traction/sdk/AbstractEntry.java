/*
 * Implements the shared behaviour of an entry as seen through one journal request. It wraps the
 * entry's information record and the ids of this version and of the original entry, and from them
 * answers questions about identity, versions, titles, snippets, attachments, sections, comments,
 * search hits, permissions and edit factories. Most derived values are computed on first use and
 * kept in fields, so one instance reflects the request it was built for; reload passes any other
 * request object to the subclass. Share-folder and attachment-root lookups and standard dates are
 * instead cached in the context's shared data, under keys built from entry names. Subclasses
 * supply item lists, metadata history, atom factories and snippet sources through the abstract
 * hooks, and every permission question goes through the context's security manager.
 */
package core.traction.sdk;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Attribution;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntryPermissions;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.SimpleAttribution;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.EntryPermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionAttachmentIterator;
import com.bralatix.sdk.iter.CollectionItemIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.search.EntryType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.Meta;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.edit.NewSingleReclassify_;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.PMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.EntryProperties;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.eval.Evaluator;
import tsi.eval.Matches;
import tsi.eval.Operand;
import tsi.eval.ScoredMatches;
import tsi.eval.UnscoredMatches;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.data.LabelGrouper_;
import tsi.sdk.data.ReferenceGrouper_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.token.PseudoTokens;

/**
 * The type parameters tie together the journal record, raw record, item, project, user, id,
 * page-name and atom-factory types, so subclasses get typed access to entryInfo, tractionId and
 * the item list while callers see only the Entry interface.
 */
public abstract class AbstractEntry<J extends JournalInfo<J>, R, 
                                    I extends AbstractItem<?>, 
                                    P extends Project_, U extends User_, T extends TractionId_, N extends PageName_, A extends AtomFactory<P, U, T, ?, ?, N>> implements Entry {

  /**
   * Renders each of three forms of one item's content at most once, and pulls the item from the
   * supplier only when a form is first asked for. Null marks a form as not yet computed, so a
   * rendering that returns null is rendered again on the next call.
   */
  public static final class ItemRenderingCache {
    
    private final Supplier<Item> item;
    private String content;
    private String contentText;
    private String contentHtmlText;
    
    private ItemRenderingCache(Supplier<Item> item) {
      this.item = item;
    }

    public final String getOrRenderContent() {
      if (content == null) {
        content = item.get().getContent();
      }
      return content;
    }
    
    public final String getOrRenderContentText() {
      if (contentText == null) {
        contentText = item.get().getContentText();
      }
      return contentText;
    }
    
    public final String getOrRenderContentHtmlText() {
      if (contentHtmlText == null) {
        contentHtmlText = item.get().getContentHtmlText();
      }
      return contentHtmlText;
    }

  }

  /**
   * Holds the two disjoint lists produced by createSeparatedAttachments: attachments referenced as
   * embedded media, and all others. Both keep the order of the list they were split from.
   */
  private static final class SeparatedAttachments {
    private final List<Attachment> inline;
    private final List<Attachment> nonInline;
    private SeparatedAttachments(List<Attachment> inline, List<Attachment> nonInline) {
      this.inline = inline;
      this.nonInline = nonInline;
    }
    public final List<Attachment> getInline() {
      return inline;
    }
    public final List<Attachment> getNonInline() {
      return nonInline;
    } 
  }

  /**
   * Result of loading every attachment of the entry once. Successes are keyed by attachment number
   * in ascending order, and failures are keyed by the same number, so a later request for that
   * attachment rethrows the stored failure instead of reporting it missing.
   */
  private final class LoadedAttachments
  {
    
    private final SortedMap<Integer, Attachment> id2attachment;
    private final Map<Integer, Exception> id2error;
    
    private SeparatedAttachments separated;
    private Set<Integer> attachmentIdNumbers;

    private LoadedAttachments(SortedMap<Integer, Attachment> id2attachment, Map<Integer, Exception> id2error) {
      this.id2attachment = id2attachment;
      this.id2error = id2error;
    }

    /**
     * A recorded error is checked before the loaded map and rethrown with its own type; checked
     * exceptions of any other type are wrapped as a runtime exception. Only a number with neither
     * an error nor a loaded attachment raises FileNotFoundException.
     */
    public final Attachment getAttachment(TractionId attachmentId) throws AuthenticationException, DocumentLoadFailedException {
      final int id = attachmentId.getId();
      final Exception error = id2error.get(id);
      if (error != null) {
        switch (error) {
          case AuthenticationException ae -> throw ae;
          case DocumentLoadFailedException dlfe -> throw dlfe;
          case RuntimeException re -> throw re;
          default -> throw TractionRuntimeException.fromException(error);
        }
      }
      final Attachment attachment = id2attachment.get(id);
      if (attachment == null) {
        throw new FileNotFoundException("The attachment "+attachmentId+" does not exist.");
      }
      return attachment;
    }

    /**
     * Counts only attachments that loaded; numbers whose load failed are left out here but still
     * reported by hasAttachmentNumber.
     */
    public final int getCountAll() {
      return id2attachment.size();
    }
    
    /**
     * The inline and non-inline split is made once by separated() on first use and then shared by
     * both counts and both iterators.
     */
    public final int getCountInline() {
      return separated().getInline().size();
    }
    
    public final int getCountNonInline() {
      return separated().getNonInline().size();
    }

    /**
     * Iterates in ascending attachment number, because the backing map is a sorted map keyed by
     * number.
     */
    public final AttachmentIterator getAll() {
      return new CollectionAttachmentIterator(Collections.unmodifiableCollection(id2attachment.values()));
    }

    public final AttachmentIterator getInline() {
      return new CollectionAttachmentIterator(separated().getInline());
    }

    public final AttachmentIterator getNonInline() {
      return new CollectionAttachmentIterator(separated().getNonInline());
    }

    /**
     * True for a number that either loaded or failed, so an attachment the user can't read still
     * counts as present; getAttachment for that number then throws the stored failure.
     */
    public final boolean hasAttachmentNumber(int attachmentNumber) {
      if (!id2attachment.containsKey(attachmentNumber) && !id2error.containsKey(attachmentNumber)) {
        return false;
      }
      return true;
    }
    
    /**
     * Splits an immutable copy of the loaded values on first use; createSeparatedAttachments
     * compares each attachment against the entry's embedded media ids.
     */
    private final SeparatedAttachments separated() {
      if (separated == null) {
        separated = createSeparatedAttachments(ImmutableList.copyOf(id2attachment.values()));
      }
      return separated;
    }

    
  }

  /**
   * Evaluates the request's search expression against this entry at most once. The factory chooses
   * scored or unscored matches, and a null result means the request has no evaluator, which
   * isSearchActive reads as no search running.
   */
  private final class MemoizingEntryMatchesSupplier<M extends Matches<M>> implements Supplier<M> {
    
    private Matches.Factory<M> matchFactory;
    private M matches;

    private MemoizingEntryMatchesSupplier(Matches.Factory<M> matchFactory) {
      this.matchFactory = matchFactory;
    }

    @Override
    public final M get() {
      // A non-null factory means evaluation has not been tried yet. Because the factory is cleared
      // even when loadMatches throws, every later call after a failed first attempt returns null.
      if (matchFactory != null) {
        try {
          matches = loadMatches(matchFactory);
        } finally {
          // don't retry if the first evaluation threw an exception
          matchFactory = null; 
        }
      }
      return matches;
    }

    
  }

  /**
   * Creates the unified search result for this entry from the request's find context on first
   * request; if createResult returns null, it is asked again on the next call.
   */
  private final class MemoizingUnifiedSearchResultSuppiler implements Supplier<UnifiedSearchResult<? extends Entry>> {

    private final UnifiedSearchFindContext<Entry> findContext;
    private UnifiedSearchResult<? extends Entry> result;

    private MemoizingUnifiedSearchResultSuppiler(UnifiedSearchFindContext<Entry> findContext) {
      this.findContext = findContext;
    }

    @Override
    public final UnifiedSearchResult<? extends Entry> get() {
      if (result == null) {
        result = findContext.createResult(AbstractEntry.this);
      }
      return result;
    }

  }

  /**
   * Answers permission questions against the context's security manager for this entry's id. It
   * holds no state, and getPermissions makes a new instance each call, so each answer follows the
   * permissions in force when it is asked.
   */
  private final class EntryPermissionsImpl implements EntryPermissions {

    @Override
    public final String getEncoding() {
      // Collects the character of each permission granted on this entry, then sorts them so that
      // the same grants always give the same string whatever the enum order; for example, grants
      // whose characters are 'w' and 'r' encode as "rw".
      final StringBuilder encoding = new StringBuilder();
      final List<Character> asChars = new ArrayList<>();
      for (EntryPermission perm : EntryPermission.values()) {
        if (hasPermission(perm)) {
          asChars.add(perm.getChar());
        }
      }
      // permission characters are encoded in ascending order
      Collections.sort(asChars);
      for (Character c : asChars) {
        encoding.append(c);
      }
      return encoding.toString();
    }

    @Override
    public final boolean canEdit() {
      // Both checks must pass: the security check (exact-version or entry-wide, chosen by isExact)
      // and the entry class's own canEdit for this id.
      if (checkEditQ()) {
        return getEntryClass().canEdit(ctx(), tractionId);
      }
      return false;
    }

    @Override
    public final boolean canReadHistory() {
      return security().checkReadHistoryQ(tractionId);
    }

    @Override
    public final boolean canErase() {
      // Exact views ask whether this one version may be erased; entry-wide views ask whether the
      // whole entry may be erased.
      if (isExact()) {
        return security().checkEraseExactQ(tractionId);
      }
      return security().checkEraseAllQ(tractionId);
    }

    @Override
    public final boolean canPublish() {
      return security().checkPublishQ(tractionId);
    }

    @Override
    public final boolean canReadDrafts() {
      return security().checkReadDraftQ(tractionId);
    }

    @Override
    public final boolean canComment() {
      // The security check must pass first. When the entry class says comments inherit its class
      // by default, the class must also allow commenting; otherwise security alone decides.
      if (security().checkCommentQ(tractionId, null)) {
        final EntryClass entryClass = getEntryClass();
        if (entryClass.commentsInheritEntryClassByDefault()) {
          return entryClass.canComment(ctx(), tractionId, null);
        }
        return true;
      }
      return false;
    }

    @Override
    public final boolean canReclassify() {
      return security().checkReclassifyQ((Project) null);
    }

    @Override
    public final boolean canLock() {
      return security().checkLockQ(tractionId.getProject());
    }

    @Override
    public final boolean canCreateShareFolder() {
      // All three conditions must hold: the entry is eligible (content that is neither a proxy nor
      // a template), the user has AUTHOR permission at the original entry's share URL, and the
      // journal's file repository is WebDAV.
      if (isEligibleForShareFolder() &&
          security().checkFileQ(getTractionId().getOriginal().getShareURL(null), Permission.AUTHOR) && ServerAdmin.getJournalInfo().getFileRepository().isWebDAV()) {
        return true;
      }
      return false;
    }

    private final TractionSecurityManager_ security() {
      return ctx().security();
    }
    
    private final boolean checkEditQ() {
      if (isExact()) {
        return security().checkEditExactQ(tractionId);
      }
      return security().checkEditQ(tractionId);
    }
  }

  /**
   * Validates an attachment id before lookup. A null id fails with NullPointerException naming the
   * argument, an id whose type is not 2 is rejected as not an attachment, and an id from another
   * entry is rejected; ids from any version of the same entry pass.
   */
  public static final void checkAttachedToEntryX(Entry entry, TractionId id, TractionId originalId) {
    Objects.requireNonNull(id, "attachment ID");
    if (id.getType() != 2) {
      throw new MessageException("Requested ID ("+id+") is not an attachment.");
    }
    if (!id.isVersionOfSameEntry(entry.getContext(), originalId)) {
      throw new MessageException("The attachment ID "+id+" is not associated with any version of "+entry+".");
    }
  }
    
  /**
   * Same checks as for attachments, applied to section ids: null fails with NullPointerException,
   * type 4 is required, and the id must belong to some version of the given original entry.
   */
  public static final void checkSectionAssociatedWithEntryX(Entry entry, TractionId id, TractionId originalId) {
    Objects.requireNonNull(id, "section ID");
    if (id.getType() != 4) {
      throw new MessageException("Requested ID ("+id+") is not a section.");
    }
    if (!id.isVersionOfSameEntry(entry.getContext(), originalId)) {
      throw new MessageException("The section ID "+id+" is not associated with any version of "+entry+".");
    }
  }

  /**
   * Both overloads read the stored edit_sections property through loadTrimmedOrEmpty; hasSections
   * treats an empty result as no sections.
   */
  public static final String getSectionListDataRaw(Entry entry) {
    return SimpleProperties.loadTrimmedOrEmpty(entry.getProperties(), "edit_sections");
  }
  
  public static final String getSectionListDataRaw(EntryInfo<?, ?, ?, ?, ?, ?, ?> entry) {
    return SimpleProperties.loadTrimmedOrEmpty(entry.getProperties(), "edit_sections");
  }
  
  /**
   * Works on an information record rather than an Entry, so findOtherVersionWithSectionId can test
   * other versions without loading them as entries.
   */
  public static final boolean hasMatchingSection(EntryInfo<?, ?, ?, ?, ?, ?, ?> entry, String id) {
    return ClassicSectionListProperty.hasMatchingSection(getSectionListDataRaw(entry), id);
  }
  
  /**
   * Parses the stored section list with the original entry's id and project as its anchor, so
   * every version resolves sections against the same original entry.
   */
  public static final ClassicSectionListProperty getSectionListProperty(Entry entry) {
    final TractionId originalId = entry.getOriginalId();
    return ClassicSectionListProperty.createInitializedInstance(Section.PropertyType.ENTRY,
                                                                getSectionListDataRaw(entry),
                                                                originalId.getProject(),
                                                                null,
                                                                originalId);
  }

  
  
  public static final int OLD_RECORD_TYPE_PING_RECORD = 6;
  public static final int OLD_RECORD_TYPE_PING_CONTENT = 160;
  public static final int OLD_RECORD_TYPE_TRACKBACK = 7;
  
  /**
   * Sentinel stored in firstEmbedded when the entry has no embedded image, so that the absent
   * result is cached and loadFirstEmbeddedImage is not called again.
   */
  private static final Icon NO_ICON = new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT_THUMBNAIL));

  protected final J journalInfo;
  
  /**
   * Record for the version this instance describes; originalEntryInfo holds the record of the
   * original entry.
   */
  protected final EntryInfo<J, ?, R, I, T, N, A> entryInfo;
  protected final EntryInfo<J, ?, R, I, T, N, A> originalEntryInfo;
  
  /**
   * Null until fillInItemList builds it. Index 0 holds the title item and index 1, when present,
   * the lead item.
   */
  protected List<I> itemList;
  protected final T tractionId;
  protected final T originalId;

  /**
   * Row fields from a database query that produced this entry, or null; modifyScopeForEntryResult
   * publishes them to the scope, and isFromDbQueryResult tests for them.
   */
  protected final Map<String, String> dbQueryResult;
  /**
   * Set when the entry came from a search; its snippet and score take precedence over locally
   * computed ones.
   */
  protected final SearchResult<?> searchResult;
  protected final Reference sourceReference;

  /**
   * Cached HTML snippet, filled by getSnippetHtml on first call.
   */
  private String snippet;
  /**
   * The request this instance was loaded for. Its context, volume, evaluator, renderer set and
   * search highlighter drive most lazy computations, and reload returns this instance when handed
   * this same request object.
   */
  public final JournalRequest_ mainJRequest;
  
  /**
   * Read from the request once at construction; getItemDisplayOptions uses it to decide which
   * items are shown.
   */
  protected EntryFormat entryFormat;
  /**
   * Search matches for this entry, evaluated lazily; scored when the request has a unified search
   * context, unscored otherwise.
   */
  private final Supplier<? extends Matches<?>> activeSearchMatches;
  /**
   * Labels requested on top of the standard level of the request; labelRequestInEffect counts it
   * only when it names at least one label.
   */
  protected LabeledEntryRequest labelRequest;
  
  /**
   * Cached entry class, read from the information record on first call to getEntryClass.
   */
  protected EntryClass entryClass;
  /**
   * 
   * @param journalInfo - the journal that created this entry context
   * @param tractionId - the ID of the exact version described in the entryInfo parameter
   * @param originalId - the ID of the original entry 
   * @param entryInfo - information record about this entry instance
   * @param originalEntryInfo - information record of the original entry
   * @param jreq - the active request
   * @param labelRequest - labelled items that should be attached over an above the standard level requests 
   * @param dbQueryResult - a map of the result fields of a database query, or null
   */
  protected AbstractEntry(J journalInfo, 
                          T tractionId,
                          T originalId,
                          EntryInfo<J, ?, R, I, T, N, A> entryInfo, 
                          EntryInfo<J, ?, R, I, T, N, A> originalEntryInfo, 
                          JournalRequest_ jreq,
                          LabeledEntryRequest labelRequest, 
                          ReferenceType commentReferenceType,
                          Map<String, String> dbQueryResult,
                          SearchResult<?> searchResult,
                          Reference sourceReference) {
    // All arguments are stored as given. The entry format is read from the request once here, so a
    // later change to the request's format does not reach this instance.
    this.journalInfo = journalInfo;
    this.mainJRequest = jreq;
    this.tractionId = tractionId;
    this.originalId = originalId;
    this.entryInfo = entryInfo;
    this.originalEntryInfo = originalEntryInfo;
    this.entryFormat = jreq.getEntryFormat();
    this.labelRequest = labelRequest;
    this.commentReferenceType = commentReferenceType;
    this.dbQueryResult = dbQueryResult;
    this.searchResult = searchResult;
    this.sourceReference = sourceReference;
    
    // Whether the request carries a unified search context for entries decides two things
    // together: whether a unified result can be produced, and whether search matches are scored or
    // unscored.
    UnifiedSearchFindContext<Entry> findContext = mainJRequest.getUnifiedSearchContext(Entry.class);
    if (findContext == null) {
      this.unifiedSearchResult = null;
      this.activeSearchMatches = new MemoizingEntryMatchesSupplier<>(UnscoredMatches.FACTORY);
    } else {
      this.unifiedSearchResult = new MemoizingUnifiedSearchResultSuppiler(findContext);
      this.activeSearchMatches = new MemoizingEntryMatchesSupplier<>(ScoredMatches.FACTORY);
    }
  }

  @Override
  public final CJournalRequest getJournalRequest() {
    return mainJRequest;
  }

  /**
   * Two instances are equal when they agree on exactness and id, whatever request they were loaded
   * with; an exact view and an entry-wide view of the same id are never equal.
   */
  @Override
  public final boolean equals(Object o) {
    if (o instanceof AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> e) {
      return isExact() == e.isExact() && getTractionId().equals(e.getTractionId());
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Negating the id's hash for exact views keeps hashCode consistent with equals and usually
    // separates the exact and entry-wide views of one id.
    if (isExact()) {
      return -getTractionId().hashCode();
    }
    return getTractionId().hashCode();
  }

  @Override
  public final String toString() {
    // For example, an exact view whose subclass reports object id X prints as the id followed by "
    // (exact) / X"; when getObjectId returns null, the object part is left out.
    final StringBuilder sb = new StringBuilder(getTractionId().toString());
    if (isExact()) {
      sb.append(" (exact)");
    }
    final String objectId = getObjectId();
    if (objectId != null) {
      sb.append(" / ");
      sb.append(objectId);
    }
    return sb.toString();
  }

  @Override
  public final boolean isPreview() {
    return entryInfo.isPreview();
  }
  
  /**
   * Defaults to the fully qualified id as a decimal string until setResultId supplies another
   * value.
   */
  @Override
  public final String getResultId() {
    if (resultId == null) {
      return String.valueOf(getTractionId().getFqid());
    }
    return resultId;
  }

  @Override
  public final GetProperty getProperties() {
    return entryInfo.getProperties();
  }

  /**
   * Scans the references that the reference grid returns for (2048, 1) and keeps the latest date
   * among positive references whose target is the current published version. Returns null when
   * nothing is published or no such reference exists.
   */
  @Override
  public final Date getPublishedVersionPublishedDate() {
    final TractionId id = getCurrentPublishedId();
    if (id == null) {
      return null;
    }
    Date latestPublishDate = null;
    final ReferenceSet xrefs = getReferences();
    ReferenceIterator iter = xrefs.getReferenceGrid().getReferences(2048, 1);
    iter.reset();
    while (iter.hasNext()) {
      Reference next = iter.next();
      if (id.equals(next.getTargetId()) && next.isPositive()) {
        final Date publishDate = next.getDate();
        if (latestPublishDate == null || publishDate.after(latestPublishDate)) {
          latestPublishDate = publishDate;
        }
      }
    }
    return latestPublishDate;
  }

  @Override
  public final User getPublishedVersionAuthor() {
    final TractionId id = getCurrentPublishedId();
    if (id == null) {
      return null;
    }
    // Loads the published version as an exact entry with a copy of the main request. Journal or
    // authentication failures are logged and give null, which getAttribution treats as a reason to
    // fall back to the last update author.
    try {
      return ctx().getJournal().getExactEntry(id, mainJRequest.copy()).getUpdateAuthor();
    } catch (JournalException | AuthenticationException e) {
      Debug.logWarning(Debug.sdk, e, "");
      return null;
    }
  }

  /**
   * Exact views and most entry types show the creation date; otherwise the project's default
   * display date type is used, looked up through the cached standard dates.
   */
  @Override
  public final UTCDisplayDate getDisplayDate() {
    if (shouldForceAttributionAndDisplayDateToOriginal()) {
      return getStandardDate(StandardIntrinsicDateType.CREATED);
    }
    return getStandardDate(tractionId.getProject().getSettings().getDefaultEntryDateDisplayType());
  }
  
  /**
   * For an id named N the path is "/traction/permalink/N".
   */
  @Override
  public final String getPath() {
    return "/traction/permalink/"+getTractionId().getName();
  }
  
  @Override
  public final SortedSet<? extends TractionId> getHistoryIds() {
    return getHistoryIdsImpl();
  }

  /**
   * Walks the oldest-first history and returns the id seen just before this one. For history [v1,
   * v2, v3], this id v2 gives v1 and v1 gives null; entry-wide views always get null.
   */
  @Override
  public final TractionId getPreviousVersionId() {
    if (!isExact()) {
      return null;
    }
    final Iterator<? extends TractionId> iter = getHistoryIds().iterator();
    TractionId last = null;
    while (iter.hasNext()) {
      final TractionId id = iter.next();
      if (tractionId.equals(id)) {
        break;
      }
      last = id;
    }
    return last;
  }

  /**
   * With history [v1, v2, v3], v2 gives v3 and v3 gives null; null also when this id is absent
   * from the visible history or the view is not exact.
   */
  @Override
  public final TractionId getNextVersionId() {
    if (!isExact()) {
      return null;
    }
    final Iterator<? extends TractionId> iter = getHistoryIds().iterator();
    while (iter.hasNext()) {
      final TractionId id = iter.next();
      if (tractionId.equals(id)) {
        return iter.hasNext() ? iter.next() : null;
      }
    }
    return null;
  }
  
  /**
   * Compares with the oldest visible version. Without permission to read history, the visible
   * history is built only from this entry's own record.
   */
  @Override
  public final boolean isOriginal() {
    if (tractionId.equals(getHistoryIdsImpl().first())) {
      return true;
    }
    return false;
  }

  /**
   * Being the current draft or the current published version is enough. Otherwise, an exact view
   * must be the newest visible version, and an entry-wide view must have been loaded as the
   * latest.
   */
  @Override
  public final boolean isCurrent() {
    if (isCurrentDraft() || isCurrentPublished()) {
      return true;
    }
    if (isExact()) {
      return getTractionId().equals(getHistoryIds().last());
    }
    return entryInfo.isWarpedToLatest();
  }

  @Override
  public final TractionId getOriginalId() {
    return originalId;
  }

  /**
   * Uses the cached rendering of the title item, so repeated calls render the title once.
   */
  @Override
  public final String getTitle() {
    return titleItemRenderingCache.getOrRenderContent();
  }
  
  /**
   * Text forms come from the cache. Every other format gets the rendered title, converted from
   * text to HTML when the request's renderer set produces text only, so callers of these formats
   * always receive HTML.
   */
  @Override
  public final String getTitle(TextFormat format) {
    if (format == null) {
      return getTitle();
    }
    return switch (format) {
      case TEXT_ONLY -> titleItemRenderingCache.getOrRenderContentText();
      case TEXT_ONLY_FOR_HTML -> titleItemRenderingCache.getOrRenderContentHtmlText();
      default -> {
        final String title = getTitle();
        if (getRenderingFormat() == TextFormat.TEXT_ONLY) {
          yield Transformer.textOnlyToHtml().transform(title);
        }
        yield title;
      }
    };
  }

  @Override
  public final String getTitleText() {
    return titleItemRenderingCache.getOrRenderContentText();
  }

  @Override
  public final String getTitleHtmlText() {
    return titleItemRenderingCache.getOrRenderContentHtmlText();
  }

  /**
   * Null or invalid ids never match. Ids from this entry, whether the same version or another one,
   * are classified by which part of the entry they name.
   */
  @Override
  public final IdMatchResult checkIsAndHas(TractionId id) {
    if (id == null || !id.isValid()) {
      return Entry.IdMatchResult.NO_MATCH;
    }
    
    final TractionId.EntryMatchStatus entryMatch = getTractionId().getEntryMatchStatus(ctx(), id);
    return switch (entryMatch) {
      case NONE -> Entry.IdMatchResult.NO_MATCH;
      case IDENTICAL, DIFFERENT_VERSION -> subIdMatchResult(id);
    };
  }

  /**
   * Prefers the search result's snippet. If that is absent or blank, it uses the second item's
   * safe content when the entry is eligible and the request volume is 's'; otherwise it computes a
   * highlighted snippet from the subclass's snippet items. Once a non-null value is stored, it is
   * reused.
   */
  @Override
  public final String getSnippetHtml() {
    if (snippet == null) {
      if (searchResult != null) {
        snippet = searchResult.getSnippetHtml();
      }
      if (StringUtils.isBlank(snippet)) {
        I snippetItem = getSnippetItem();
        if (snippetItem == null) {
          snippet = getComputedSnippet(getItemsForSnippetComputation());
        } else {
          snippet = snippetItem.getContentSafe();
        }
      }
    }
    return snippet;
  }

  /**
   * A search result's snippet is returned in the requested format directly; otherwise the cached
   * HTML snippet is converted, and a null format means HTML.
   */
  @Override
  public final String getSnippet(TextFormat format) {
    if (searchResult != null) {
      return searchResult.getSnippet(format);
    }
    final String snippetHtml = getSnippetHtml();
    return switch ((TextFormat) ObjectUtils.defaultIfNull(format, TextFormat.HTML)) {
    case TEXT_ONLY -> Transformer.htmlToTextOnly().transform(snippetHtml);
    case TEXT_ONLY_FOR_HTML -> Transformer.htmlToTextOnlyForHtml().transform(snippetHtml);
    case HTML -> snippetHtml;
    };
  }

  /**
   * Always computes fresh instead of using the cached snippet. Each null argument falls back to a
   * default: output TEXT_ONLY_FOR_HTML, the default term highlighter for that output, MEDIUM size,
   * " ... " between parts, and COMPUTED_ENTRY_SNIPPET_OPTIONS.
   */
  @Override
  public final String getSnippet(SnippetSize snippetSize, SearchTermHighlighter termHighlighter, String betweenParts, TextFormat outputFormat, SearchResultHighlighter.Options options) {
    outputFormat = (TextFormat) ObjectUtils.defaultIfNull(outputFormat, TextFormat.TEXT_ONLY_FOR_HTML);
    return getComputedSnippet(getItemsForSnippetComputation(),
                              getSnippetSearchResultHighlighter(snippetSize, termHighlighter, betweenParts, outputFormat),
                              outputFormat,
                              (SearchResultHighlighter.Options) ObjectUtils.defaultIfNull(options, COMPUTED_ENTRY_SNIPPET_OPTIONS));
  }

  /**
   * Exposes the query row and the reference through which this entry was reached to scripts that
   * run in the given scope; either may be null.
   */
  @Override
  public final void modifyScopeForEntryResult(Scope scope) {
    JdbcUtil.setCurrentQueryResult(scope, dbQueryResult);
    scope.setCurrentReference(sourceReference);
  }

  @Override
  public final Reference getSourceReference() {
    return sourceReference;
  }

  @Override
  public final SearchResult<?> getSearchResult() {
    return searchResult;
  }

  /**
   * An explicit sort date set through setSortDate overrides the entry's own date.
   */
  @Override
  public final Date getSortDate() {
    return sortDate != null ? sortDate : getDate();
  }

  @Override
  public final void setSortDate(Date sortDate) {
    this.sortDate = sortDate;    
  }

  /**
   * Milliseconds from the last update to the context's current date; for an update 90 minutes ago
   * it returns 5400000.
   */
  @Override
  public final long getAge() {
    final Date lastupdate = getDateUpdated();
    final Date today = ctx().getTodaysDate();
    return today.getTime() - lastupdate.getTime();
  }

  /**
   * Stays -1 until setThreadPosition assigns a position.
   */
  @Override
  public final int getThreadPosition() {
    return threadPosition;
  }

  /**
   * The first call loads every attachment of the entry; the id is validated against this entry
   * before its number is looked up.
   */
  @Override
  public final Attachment getAttachment(TractionId id) throws AuthenticationException, DocumentLoadFailedException {
    checkAttachedToEntryX(this, id, originalId);
    return attachments().getAttachment(id);
  }

  /**
   * Skips the association check because the id is built from this entry's own id and the given
   * number.
   */
  @Override
  public final Attachment getAttachment(int number) throws AuthenticationException, DocumentLoadFailedException {
    return attachments().getAttachment(getTractionId().getAttachmentId(number));
  }

  /**
   * Maps a captured URL to an attachment number through the entry properties. A negative number
   * means the URL was never captured and gives null, while a runtime failure during the lookup is
   * rethrown as FileNotFoundException naming the URL.
   */
  @Override
  public final Attachment getCapturedAttachment(String url) throws AuthenticationException, DocumentLoadFailedException {
    StringUtil.checkNotBlankX(url, "URL spec");
    final int attachmentNumber = EntryProperties.getAttachedUrlNumber(getProperties(), url);
    if (attachmentNumber < 0) {
      return null;
    }
    try {
      return attachments().getAttachment(getTractionId().getAttachmentId(attachmentNumber));
    } catch (RuntimeException e) {
      throw new FileNotFoundException("The resource from the URL "+url+" does not appear to be attached to this entry anymore.", e);
    }
  }
  
  /**
   * A blank URL gives false without reading properties; otherwise the same URL-to-number mapping
   * as getCapturedAttachment is used, and numbers whose load failed still count.
   */
  @Override
  public final boolean hasCapturedAttachment(String url) {
    if (StringUtils.isBlank(url)) {
      return false;
    }
    final int attachmentNumber = EntryProperties.getAttachedUrlNumber(getProperties(), url);
    if (attachmentNumber < 0) {
      return false;
    }
    return hasAttachment(attachmentNumber);
  }

  /**
   * Loads every attachment on first use; numbers whose load failed still count as present.
   */
  @Override
  public boolean hasAttachment(int attachmentNumber) {
    return attachments().hasAttachmentNumber(attachmentNumber);
  }

  @Override
  public final AttachmentIterator getAttachments() {
    return attachments().getAll();
  }

  @Override
  public final int getAttachmentCount() {
    return attachments().getCountAll();
  }

  @Override
  public final AttachmentIterator getInlineImages() {
    return attachments().getInline();
  }

  @Override
  public final int getInlineImageCount() {
    return attachments().getCountInline();
  }

  @Override
  public final AttachmentIterator getNonInlineAttachments() {
    return attachments().getNonInline();
  }
  
  @Override
  public final int getNonInlineAttachmentCount() {
    return attachments().getCountNonInline();
  }
  
  /**
   * Relies on the cached first embedded image from loadFirstEmbeddedImage, not on the inline
   * attachment split.
   */
  @Override
  public final boolean hasInlineImages() {
    if (getFirstEmbeddedImage() == null) {
      return false;
    }
    return true;
  }

  /**
   * Both links are built from the original id, so every version of the entry shares them.
   */
  @Override
  public final String getPermalink(TractionUrlGenerator urlgen) {
    return urlgen.permalink(originalId);
  }

  @Override
  public final String getTrackbackUrl(TractionUrlGenerator urlgen) {
    return urlgen.trackback(originalId);
  }

  /**
   * Collects the author of each visible version, oldest first; the linked set keeps first-seen
   * order and drops repeat authors. A version whose author can't be read is logged and skipped.
   */
  @Override
  public final UserSet getContributors() {
    final Set<User> ret = new LinkedHashSet<>();
    for (TractionId id : getHistoryIds()) {
      try {
        ret.add(atoms().getUser(Engine.meta.getAuthorId(id.getFqid())));
      } catch (EntryOutOfRangeException e) {
        Debug.logError(e, "Failed to load author ID of a version of "+this);
      }
    }
    return CollectionUserSet.getUserSet(ret);
  }
  

  /**
   * Exact views and most entry types are attributed to the original author; otherwise the
   * project's default attribution type decides.
   */
  @Override
  public final Attribution<AttributionDisplayType> getAttribution() {
    if (shouldForceAttributionAndDisplayDateToOriginal()) {
      return getAttribution(AttributionDisplayType.ORIGINAL);
    }
    return getAttribution(tractionId.getProject().getSettings().getDefaultEntryAttributionDisplayType());
  }


  /**
   * False both when no search was evaluated (null matches) and when nothing in the entry matched.
   */
  @Override
  public final boolean isSearchHit() {
    final Matches<?> entryMatches = activeSearchMatches.get();
    if (entryMatches == null || entryMatches.isEmpty()) {
      return false;
    }
    return true;
  }
  
  /**
   * A search result's own score comes first. With no evaluated matches the score is one above the
   * scale's no-match value; otherwise the matches are scored on the given scale.
   */
  @Override
  public final int getSearchHitScore(ScoringScale scale) {
    if (searchResult != null) {
      return searchResult.getScore(scale);
    }
    final Matches<?> entryMatches = activeSearchMatches.get();
    if (entryMatches == null) {
      return scale.noMatch() + 1;
    }
    return entryMatches.getScore(scale);
  }
  
  /**
   * The first call evaluates the search; a null result means the request has no evaluator or
   * evaluation failed.
   */
  @Override
  public final boolean isSearchActive() {
    if (activeSearchMatches.get() == null) {
      return false;
    }
    return true;
  }

  @Override
  public final int getSignificantReferencesCount() {
    return getReferences().getSignificantReferencesCount();
  }

  @Override
  public final boolean hasSignificantReferences() {
    return getReferences().hasSignificantReferences();
  }

  @Override
  public final boolean hasReferences() {
    return getReferences().hasReferences();
  }  

  /**
   * Starts from the item this entry comments on; an entry that comments on nothing has no root.
   */
  @Override
  public final Item getCommentRoot()
  {
    final Item target = getCommentTarget();
    return target != null ? get_comment_root(target, new HashSet<TractionId>()) : null;
  }
  
  /**
   * Climbs from an item through the comment targets of the entries that own those items. It stops
   * at an item whose entry comments on nothing, or when the next target was already visited, which
   * ends comment cycles. When C comments on an item of B and B comments on an item of A, starting
   * at B's item returns A's item.
   */
  private static final Item get_comment_root(Item target, Set<TractionId> saw) {
    final Item next = target.getEntry().getCommentTarget();
    if (next == null) {
      return target;
    }
    if (saw.contains(next.getTractionId())) {
      return target;
    }
    saw.add(target.getTractionId());
    return get_comment_root(next, saw);
  }

  /**
   * When the comments debug flag is enabled this reports false; otherwise the subclass's answer is
   * computed once and cached.
   */
  @Override
  public final boolean isComment() {
    if (Debug.comments.enabled()) {
      return false;
    }
    fillInIsComment();
    return isComment;
  }

  @Override
  public ReferenceType getCommentReferenceType() {
    return commentReferenceType;
  }

  @Override
  public final ItemIterator getItems() {
    return createItemIterator(items());
  }

  /**
   * Same items as getItems, minus the title and any synthetic item, filtered lazily as the
   * iterator advances.
   */
  @Override
  public final ItemIterator getSummaryItems() {
    return createItemIterator(items(), NON_SYNTHETIC_NON_TITLE);
  }
  
  /**
   * Shared filter for summary items; it rejects title and synthetic items.
   */
  private static final Predicate<Item> NON_SYNTHETIC_NON_TITLE = new Predicate<>() {
    @Override
    public final boolean test(Item item) {
      if (item.isTitle() || item.isSynthetic()) {
        return false;
      }
      return true;
    }
  };

  /**
   * Building the item list also sets the lead item: the second item, or a synthetic lead item from
   * the subclass when the list has fewer than two items.
   */
  @Override
  public final Item getLeadItem()
  {
    fillInItemList();
    return leadItem;
  }

  /**
   * Drops the first (title) item unless includeTitleItemInFlattenedThreadItems keeps it. An empty
   * list always takes the include branch, so subList(1, 0) is never reached.
   */
  @Override
  public final ItemIterator getFlattenedThreadItems(boolean forceLabeledItems) {
    final List<I> localItemList = items();
    if (includeTitleItemInFlattenedThreadItems(forceLabeledItems, localItemList)) {
      return createItemIterator(localItemList);
    }
    return createItemIterator(localItemList.subList(1, localItemList.size()));
  }
  
  /**
   * Same shape as the flattened thread items, but the title is dropped only for comments, under
   * the rules in includeTitleItemInCommentItems.
   */
  @Override
  public final ItemIterator getCommentItems(boolean forceLabeledItems) {
    final List<I> localItemList = items();
    if (includeTitleItemInCommentItems(forceLabeledItems, localItemList)) {
      return createItemIterator(localItemList);
    }
    return createItemIterator(localItemList.subList(1, localItemList.size()));
  }
  
  /**
   * Non-comments always show their title. For comments, a labelled title is shown when labelled
   * items are forced; the entry class may hide comment titles; otherwise the title shows only when
   * it differs from the parent's title after a leading "re:" is removed.
   */
  @Override
  public final boolean showCommentTitle(boolean forceLabeledItems)
  {
    if (!isComment()) {
      return true;
    }
    final Item titleItem = getTitleItem();
    if (forceLabeledItems && titleItem.hasLabel()) {
      return true;
    }
    if (getEntryClass().hideCommentTitle()) {
      return false;
    }
    return !hasDefaultCommentTitle();
  }
  
  /**
   * Picks the decorator from the entry class for the current renderer set; when none exists, a
   * warning is logged and nothing is written.
   */
  @Override
  public final void decorate(PrintWriter out) throws IOException {
    final TokenRendererSet set = getTokenRendererSet();
    final EntryDecorator decorator = getEntryClass().getEntryDecorator(this, set);
    if (decorator == null) {
      Debug.logWarning("No entry decorator could be found for this "+getEntryClass()+" for renderer "+set);
      return;
    }
    decorator.decorate(this, out);
  }
  
  /**
   * An unknown field name logs a warning and writes nothing instead of throwing.
   */
  @Override
  public final void renderField(String fieldName, PrintWriter out) throws IOException {
    final EntryFieldRenderer renderer = getFieldRenderer(fieldName);
    if (renderer == null) {
      Debug.logWarning("No entry field '"+fieldName+"' could be found.");
      return;
    }
    renderer.render(this, out);
  }

  @Override
  public final EntryFieldRenderer getFieldRenderer(String fieldName) {
    return getTokenRendererSet().getFieldRenderer(fieldName);
  }

  /**
   * Unlike the one-argument form, this looks up the named renderer set on every call and does not
   * cache it.
   */
  @Override
  public final EntryFieldRenderer getFieldRenderer(String fieldName, String rendererSetName) {
    return ConfigurationManager.getTokenFactory().getSet(rendererSetName, mainJRequest).getFieldRenderer(fieldName);
  }
  
  @Override
  public final void renderField(EntryFieldRenderer renderer, PrintWriter out) throws IOException {
    if (renderer == null) {
      Debug.logWarning("No EntryFieldRenderer was supplied.");
      return;
    }
    renderer.render(this, out);
  }
  
  /**
   * The default renderer set (null name) for the main request is looked up once and cached.
   */
  @Override
  public final TokenRendererSet getTokenRendererSet() {
    if (rendererSet == null) {
      rendererSet = ConfigurationManager.getTokenFactory().getSet(null, mainJRequest);
    }
    return rendererSet;
  }
  
  @Override
  public final LabelName getLabelName() {
    return entryInfo.getEntryLabelName();
  }

  /**
   * Entries that are not proxies get null; for proxies the Proxy is built once by the memoized
   * supplier.
   */
  @Override
  public final Proxy getProxy() {
    if (isProxy()) {
      return proxy.get();
    }
    return null;
  }
  
  @Override
  public final TractionId getTractionId() {
    return tractionId;
  }
  
  /**
   * Built from the information record's fully qualified id rather than from tractionId.
   */
  @Override
  public final TractionId getVersionId() {
    return atoms().getEntryId(entryInfo.getFqid());
  }
  
  /**
   * Cached after the first read; subclasses may also assign the protected field directly.
   */
  @Override
  public final EntryClass getEntryClass() {
    if (entryClass == null) {
      entryClass = entryInfo.getEntryClass();
    }
    return entryClass;
  }
  
  /**
   * The stored section list is parsed again on every call.
   */
  @Override
  public final List<? extends Section> getSections() {
    return getSectionListProperty(this).getSections(ctx());
  }

  /**
   * Rejects ids that are not sections of some version of this entry before searching this
   * version's sections by section id.
   */
  @Override
  public final Section getSection(TractionId id) {
    checkSectionAssociatedWithEntryX(this, id, originalId);
    return SimpleSection.findSection(id.getSectionId(), getSections());
  }

  /**
   * Looks the id up in this version's sections only, with no check on where the id came from.
   */
  @Override
  public final Section getSection(String id) {
    return SimpleSection.findSection(id, getSections());
  }

  @Override
  public final boolean hasSections() {
    return !getSectionListDataRaw(this).isEmpty();
  }

  @Override
  public final String getUpdateDescription() {
    return SimpleProperties.loadString(getProperties(), "edit_desc");
  }
  
  /**
   * Returns the properties stored under the given block name as their own namespace.
   */
  @Override
  public final GetProperty getBlockProperties(String block) {
    return getProperties().getNamespace(block);
  }

  /**
   * Stored values carry the "entrystyle" prefix, which is removed here; a missing value gives
   * "article".
   */
  @Override
  public final String getEntryStyle() {
    final String entryStyle = SimpleProperties.loadString(getProperties(), "entry_style", null);
    return entrystyle_prop2iface(entryStyle, Entry.DisplayStyle.ARTICLE.name().toLowerCase());
  }
  
  /**
   * An explicit custom type on the record takes precedence over the "_class" property; either
   * source yields null when it names the default entry class.
   */
  @Override
  public final String getCustomEntryType() {
    final String fromCustomType = getCustomEntryTypeFromCustomType();
    if (fromCustomType != null) {
      return fromCustomType;
    }
    return getCustomEntryTypeFromEntryClassProperty();
  }
  
  /**
   * Returns a copy so that callers can't change the stored activity; before any activity is
   * recorded the result is an empty immutable list.
   */
  @Override
  public List<Entry> getThreadActivity() {
    if (threadActivity == null) {
      return ImmutableList.of();
    } 
    return new ArrayList<>(threadActivity);
  }
  
  @Override
  public boolean hasThreadActivity() {
    return threadActivity != null && !threadActivity.isEmpty();
  }
  
  /**
   * Creates the empty activity list if none exists yet, so this never fails and returns 0 for an
   * entry with no recorded activity.
   */
  @Override
  public int getActiveThreadSize() {
    return threadActivity().size();
  }
  
  @Override
  public final CommentThread getCommentThread() {
    return getCommentThread(null);
  }
  
  /**
   * Builds the thread once, with the given request or a copy of the main request. Later calls
   * return the cached thread and ignore their argument.
   */
  @Override
  public final CommentThread getCommentThread(CJournalRequest threadJreq) {
    if (threadJreq == null) {
      threadJreq = mainJRequest.copy();
    }
    fillInCommentThread(threadJreq);
    return commentThread;
  }

  @Override
  public final EmailHeaders getEmailHeaders() {
    return entryInfo.getEmailHeaders();
  }

  /**
   * A document type registered for the custom entry type wins; otherwise comments, entries with
   * email headers and plain entries get their standard types, tested in that order.
   */
  @Override
  public final DocumentType getDocumentType() {
    final DocumentType type = ConfigurationManager.getSearchFactory().getDocumentType(getCustomEntryType());
    if (type != null) {
      return type;
    }
    if (isComment()) {
      return DocumentType.commentType();
    }
    if (hasEmailHeaders()) {
      return DocumentType.emailType();
    }
    return DocumentType.entryType();
  }

  /**
   * Computed once per instance from the entry and cached.
   */
  @Override
  public final String getDocumentId() {
    if (documentId == null) {
      documentId = EntryType.getEntryDocumentId(this);
    }
    return documentId;
  }

  @Override
  public final String getDocumentIdForRequest(Document.RequestMode mode) {
    return EntryType.getEntryDocumentIdForRequest(this, mode);
  }

  @Override
  public final String getDocumentIdForSearchIndex() {
    return EntryType.getEntryDocumentIdForSearchIndex(this);
  }
  
  @Override
  public final String getDocumentIdForSearchIndex(boolean draftMode) {
    return EntryType.getEntryDocumentIdForSearchIndex(this, draftMode);
  }
  
  /**
   * The sum of the items' approximate rendering sizes, computed on first call and cached in a
   * boxed Long so that zero is cached too.
   */
  @Override
  public final long getApproximateByteSize() {
    if (approximateByteSize == null) {
      approximateByteSize = getApproximateByteSizeImpl();
    }
    return approximateByteSize;
  }
  
  /**
   * Preview entries get no permissions at all; every other call returns a fresh live checker.
   */
  @Override
  public final EntryPermissions getPermissions() {
    if (isPreview()) {
      return EntryPermissions.NONE;
    }
    return new EntryPermissionsImpl();
  }

  /**
   * Expands the status bit mask into the matching set of statuses.
   */
  @Override
  public final Set<Status> getStatuses() {
    return Status.statusMaskToStatuses(getStatus());
  }
  @Override
  public final boolean isUnlocked() {
    return !isLocked();
  }

  @Override
  public final String getDefaultCommentTitle()
  {
    // Uses the "default_email_reply_subject" format resource.
    return getDefaultCommentTitle("default_email_reply_subject");
  }
  
  /**
   * For title "Plan" the result is the localized format with "Plan" filled in; "Re: Plan" is
   * returned unchanged, and a blank title gives an empty string.
   */
  @Override
  public final String getDefaultCommentTitle(String i18nFormatResourceName) {
    final String parentTitle = getTitleText();
    if (StringUtils.isNotBlank(parentTitle)) {
      if (StringUtils.startsWithIgnoreCase(parentTitle, "re:")) {
        // if title starts with "re:" use it verbatim
        return parentTitle;
      }
      return i18n.core(i18nFormatResourceName, new String[] { parentTitle });
    }
    return "";
  }
  
  /**
   * The sort date is computed on each call. All other dates are cached per version in the
   * shared data, with a placeholder so that a missing date is cached too.
   */
  @Override
  public final UTCDisplayDate getStandardDate(DateType type) {
    // A null type gives null rather than a cache lookup.
    if (type == null) {
      return null;
    }
    if (type == StandardIntrinsicDateType.SORTING) {
      // these are dynamic and should not be cached
      return type.getDateFromEntry(this);
    }
    // entry2date runs only when the shared map has no value under the type's name; a missing date
    // comes back as null.
    return getStandardDates().get(type, entry2date(type));
  }
  
  /**
   * Delegates to the entry class, which decides which dates form the range and how iCal output
   * differs.
   */
  @Override
  public final UTCCalendarDateRange getCalendarDateRange(boolean forIcal) {
    return getEntryClass().getCalendarDateRange(this, forIcal);
  }

  /**
   * Complete when any normal label on the title item belongs to this entry's own project and is
   * marked done; done labels from other projects are ignored.
   */
  @Override
  public final boolean isComplete() {
    final Project eProj = tractionId.getProject();
    return getTitleItem().getLabels().getNormal().stream().
            map(Label::getLabelName).
            filter(labelName -> eProj.equals(labelName.getProject())).
            anyMatch(LabelName::isDone);
  }
  
  /**
   * Among the reclassifications returned for argument 3, takes the latest date on which a done
   * label of this entry's project was added; null when the entry is not complete or no such
   * reclassification is found.
   */
  @Override
  public final Date getDateCompleted()
  {
    if (isComplete()) {
      final Project eProj = tractionId.getProject();
      Date date = null;
      for (ReclassificationIterator recats = getReferences().getReclassifications(3); recats.hasNext();) {
        Reclassification recat = recats.nextReclassification();
        for (LabelName ln : recat.getAdded()) {
          if (ln.getProject().equals(eProj) && ln.isDone()) {
            final Date recatDate = recat.getDate();
            if (date == null || date.before(recatDate)) {
              date = recatDate;
            }
          }
        }
      }
      return date;
    }
    return null;
  }

  /**
   * Separators are looked up by original id, so every version of the entry gets the same set.
   */
  @Override
  public final EntrySet getSeparators(CJournalRequest jrequest) {
    return SimpleEntrySet.createInstance(jrequest, 
                                         PMUtil.getSeparatorEntries(jrequest, getOriginalId()), 
                                         null, 
                                         "separators");
  }

  /**
   * Each of the three related-entry methods builds a fresh RelatedEntries from this entry and the
   * given request, then returns one of its groups.
   */
  @Override
  public final EntryIterator getRelatedGoals(CJournalRequest jrequest) {
    return RelatedEntries.fromEntry(this, jrequest).getRelatedGoals();
  }

  @Override
  public final EntryIterator getRelatedMilestones(CJournalRequest jrequest) {
    return RelatedEntries.fromEntry(this, jrequest).getRelatedMilestones();
  }

  @Override
  public final EntryIterator getRelatedEntries(CJournalRequest jrequest) {
    return RelatedEntries.fromEntry(this, jrequest).getRelatedGeneral();
  }

  /**
   * Wraps the users recorded as mentioned in this version's record.
   */
  @Override
  public final UserSet getMentionedUsers() {
    return CollectionUserSet.getUserSet(entryInfo.getMentionedUsers());
  }

  /**
   * Filled once; see fillInEmailReplyAddress for the order in which sources are tried.
   */
  @Override
  public final EmailAddress getEmailReplyAddress() {
    fillInEmailReplyAddress();
    return emailReplyAddress;
  }

  /**
   * Computed once; the list runs from the oldest ancestor item down to the item this entry
   * comments on.
   */
  @Override
  public final List<TractionId> getCommentThreadAncestors() {
    if (threadPathIds == null) {
      fillInPath();
    }
    return threadPathIds;
  }

  /**
   * Asks the configured index entry types which of them claim this entry's classify data.
   */
  @Override
  public final Set<IndexEntryType> getClaimingIndexEntryTypes() {
    return ConfigurationManager.getIndexEntryTypes().getIndexEntryTypes(getIndexEntryTypeClassifyEntryData());
  }

  @Override
  public final LabelGrouper getLabelGrouper() {
    fillInLabelGrouper();
    return labelGrouper;
  }
  
  @Override
  public final ReferenceGrouper getReferenceGrouper() {
    fillInReferenceGrouper();
    return referenceGrouper;
  }
  
  @Override
  public final boolean isClaimedBy(IndexEntryType type) {
    return type.claims(getEntryInfo().getIndexEntryTypeClassifyEntryData());
  }

  /**
   * The load attempt, including a failed one, is cached softly in shared data under a key per
   * original entry, so every version shares it; get() on the attempt returns the folder or reports
   * the stored failure.
   */
  @Override
  public final File getShare() throws AuthenticationException, DocumentLoadFailedException {
    return ((File.FileLoadAttempt) sharedData().getOrCreateAndPutSoft(sharedFolderKey(), File.FileLoadAttempt.class, this::tryToLoadShare)).get();
  }
  
  /**
   * Same caching as getShare, for the attachment directory of the original entry.
   */
  @Override
  public final File getAttachmentsRoot() throws AuthenticationException, DocumentLoadFailedException {
    return ((File.FileLoadAttempt) sharedData().getOrCreateAndPutSoft(attachmentsRootFolderKey(), File.FileLoadAttempt.class, this::tryToLoadAttachmentsRoot)).get();
  }

  /**
   * Uses a per-instance value cache created on first call.
   */
  @Override
  public final EntryField.ValueSet<?> getValues(EntryField entryField) {
    return entryFieldValues().apply(entryField);
  }
  
  /**
   * Preview entries are refused. An exact view edits that exact version, while an entry-wide view
   * edits the entry through its original id.
   */
  @Override
  public final NewEdit createNewEdit(NewContentEntry.ContentFormat format) throws AuthenticationException {
    if (isPreview()) {
      throw new MessageException("Can't edit a preview entry. Resume the private draft.");
    }
    final Context_ ctx = ctx();
    final boolean exact = isExact();
    return NewEdit_.createInstance(ctx, ctx.user(), exact ? getTractionId() : getOriginalId(), format, exact, true);
  }
  
  /**
   * Comments always attach to the original id, whatever version this instance shows.
   */
  @Override
  public final NewEntry createNewComment(Project postProject) throws AuthenticationException {
    if (isPreview()) {
      throw new MessageException("Can't comment on a preview entry. Resume the private draft and post it first."); 
    }
    final Context_ ctx = ctx();
    return NewEntry_.createNewCommentEntry(getOriginalId(), ctx, postProject);
  }
  
  /**
   * The reply targets only the original id of this entry.
   */
  @Override
  public final MailReply createMailReply(Project postProject) throws AuthenticationException {
    if (isPreview()) {
      throw new MessageException("Can't create an email reply to a preview entry. Resume the private draft and post it first."); 
    }
    final Context_ ctx = ctx();
    return MailReply_.createNormalMailReply(ctx, postProject, new TractionId[] { getOriginalId() });
  }
  
  @Override
  public final NewSingleReclassify createNewSingleReclassify() throws AuthenticationException {
    return NewSingleReclassify_.createInstance(this);
  }

  /**
   * True for an entry-class custom thumbnail or any embedded image; the project logo fallback used
   * by getThumbnail does not count.
   */
  @Override
  public final boolean hasThumbnail()
  {
    if (getEntryClass().hasCustomThumbnail(this) || getFirstEmbeddedImage() != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Tries the entry class's custom thumbnail, then the first embedded image, then the containing
   * project's logo.
   */
  @Override
  public final Icon getThumbnail()
  {
    final Icon custom = getEntryClass().getCustomThumbnail(this);
    if (custom != null) {
      return custom;
    }
    final Icon firstEmbedded = getFirstEmbeddedImage();
    if (firstEmbedded != null) {
      return firstEmbedded;
    }
    return getContainingProject().getSettings().getLogo(ctx()).getImage();
  }
  
  /**
   * Requires permission to read history on the original entry before computing any differences.
   */
  @Override
  public final Collection<ModerationStateVersionDifferences> getModerationStateDifferences() throws AuthenticationException
  {
    ctx().security().checkReadHistoryX(originalId);
    return ModerationStateDifferences.createInstance(this).getAllDifferences();
  }
  
  @Override
  public final ModerationStateCurrentVersions getCurrentModerationState()
  {
    return ModerationStateDifferences.createInstance(this).getCurrentState();
  }

  /**
   * Only exact views have a previous version; when none exists GenericNotFoundMessageException is
   * thrown, and a null request becomes a clean request from the context.
   */
  @Override
  public final Entry getPreviousVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
    if (!isExact()) {
      throw new MessageException("This is not an exact version of this entry.");
    }
    final TractionId previousId = getPreviousVersionId();
    if (previousId == null) {
      throw new GenericNotFoundMessageException("No previous version of "+getTractionId()+".");
    }
    if (jrequest == null) {
      jrequest = ctx().createCleanJournalRequest();
    }
    return ctx().getJournal().getExactEntry(previousId, jrequest);
  }
  
  /**
   * Mirror of getPreviousVersion, using the next id in the oldest-first history.
   */
  @Override
  public final Entry getNextVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
    if (!isExact()) {
      throw new MessageException("This is not an exact version of this entry.");
    }
    final TractionId nextId = getNextVersionId();
    if (nextId == null) {
      throw new GenericNotFoundMessageException("No next version of "+getTractionId()+".");
    }
    if (jrequest == null) {
      jrequest = ctx().createCleanJournalRequest();
    }
    return ctx().getJournal().getExactEntry(nextId, jrequest);
  }

  /**
   * Turns draft preview mode off on either a new clean request or a copy of the caller's request,
   * so the caller's request is not changed. An authentication failure is logged and ends in the
   * same not-found exception as a missing published version.
   */
  @Override
  public final Entry getPublishedVersion(CJournalRequest jrequest) throws JournalException {
    if (hasPublished()) {
      if (jrequest == null) {
        final JournalRequest jreq = ctx().createCleanJournalRequest();
        jreq.setDraftPreviewMode(false);
        jrequest = jreq;
      } else if (jrequest.isDraftPreviewMode(null, getTractionId())) {
        final JournalRequest jreq = jrequest.copy();
        jreq.setDraftPreviewMode(false);
        jrequest = jreq;
      }
      try {
        return Engine.journal.getSdkJournal().getEntry(originalId, jrequest);
      } catch (AuthenticationException e) {
        Debug.logWarning(Debug.sdk, e, "Failed to load published version of an entry that has already been loaded.");
      }
    }
    throw new GenericNotFoundMessageException("There is no published version of "+originalId+".");
  }

  /**
   * Turns draft preview mode on, again on a new or copied request. When there is no draft,
   * checkReadDraftsX on the containing project runs before the not-found exception is thrown.
   */
  @Override
  public final Entry getDraftVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
    if (hasDraft()) {
      if (jrequest == null) {
        final JournalRequest jreq = ctx().createCleanJournalRequest();
        jreq.setDraftPreviewMode(true);
        jrequest = jreq;
      } else if (!jrequest.isDraftPreviewMode(null, getTractionId())) {
        final JournalRequest jreq = jrequest.copy();
        jreq.setDraftPreviewMode(true);
        jrequest = jreq;
      }
      return Engine.journal.getSdkJournal().getEntry(originalId, jrequest);
    }
    ctx().security().checkReadDraftsX(getContainingProject());
    throw new GenericNotFoundMessageException("There is no draft version of "+originalId+".");
  }

  /**
   * Compares request objects by identity, so an equal but distinct request still reloads through
   * the subclass.
   */
  @Override
  public final Entry reload(CJournalRequest jrequest) {
    if (jrequest == mainJRequest) {
      return this;
    }
    if (jrequest == null) {
      jrequest = ctx().createCleanJournalRequest();
    }
    return reloadImpl((JournalRequest_) jrequest);
  }
  
  /**
   * The previous version is null for the oldest visible version, and the differences are built
   * against that null.
   */
  @Override
  public final MetadataDifferences getMetadataDifferences() throws AuthenticationException, JournalException {
    return EntryMetadataDifferences.createInstance(previousVersionIfExists(), this);
  }
  
  /**
   * The argument must be an AbstractEntry; any other Entry fails the cast with ClassCastException.
   */
  @Override
  public final MetadataDifferences getMetadataDifferences(Entry previousVersion) {
    return EntryMetadataDifferences.createInstance((AbstractEntry<?,?,?,?,?,?,?,?>) previousVersion, this);
  }

  /**
   * With no request given, a clean request with sort order 2 is used; only targets the user may
   * read are loaded.
   */
  @Override
  public final EntryIterator getErasureTargets(CJournalRequest jrequest) {
    if (jrequest == null) {
      final JournalRequest jreq = ctx().createCleanJournalRequest();
      jreq.setSortOrder(2);
      jrequest = jreq;
    }
    final Set<T> erasureTargets = erasureTargets();
    return ctx().getJournal().getExactEntries(erasureTargets.toArray(new TractionId[erasureTargets.size()]), jrequest);
  }
  
  /**
   * Null when the request had no unified search context at construction.
   */
  @Override
  public final UnifiedSearchResult<? extends Entry> getUnifiedSearchResult() {
    if (unifiedSearchResult == null) {
      return null;
    }
    return unifiedSearchResult.get();
  }
  
  @Override
  public final boolean matchesSearch(SearchExpression search) {
    return search.test(this);
  }
  
  /**
   * Prints the entry properties in full-text form; the condition passed always answers true.
   */
  @Override
  public final String getPropertiesRenderingForFulltext() {
    return StringWriteUtil.getPrintedString(out -> entryInfo.getEntryProperties().printForFulltext(out, () -> true));
  }

  @Override
  public final boolean isFromDbQueryResult() {
    if (dbQueryResult == null) {
      return false;
    }
    return true;
  }
  
  // ************************************************************************
  // CORE IMPL
  // ************************************************************************
  
  protected abstract Meta<J, ? extends AbstractEntry<J, R, I, P, U, T, N, A>, R, T, N, A> meta();
  /**
   * Subclass hooks: metadata access, atom factories, object id, reload, index classification,
   * comment-thread items, comment detection, the item list and the synthetic items used for feeds,
   * snippets and the lead.
   */
  protected abstract AtomFactory<P, U, T, ?, ?, ?> atoms(); 
  protected abstract String getObjectId();
  protected abstract Entry reloadImpl(JournalRequest_ jreq);
  protected abstract IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData();

  protected abstract ItemIterator getItemsForCommentThread(CJournalRequest threadJreq);
  
  protected abstract boolean getInitIsComment();
  
  /**
   * fillInItemList treats index 0 of the returned list as the title and index 1 as the lead item.
   */
  protected abstract List<I> createItemList();
  protected abstract I createFeedSummaryItem();
  protected abstract I createSnippetItem(String content, int number);
  protected abstract Iterator<I> getItemIteratorForSnippetComputation();
  protected abstract I createSyntheticLeadItem();

  protected abstract boolean wasSelfPublished();

  // ************************************************************************
  // CONSTRAINED
  // ************************************************************************
  
  public final Context_ ctx() {
    return mainJRequest.ctx;
  }
  
  public final JournalRequest_ jreq() {
    return mainJRequest;
  }
  
  public final EntryInfo<J, ?, R, I, T, N, A> getEntryInfo() {
    return entryInfo;
  }
  
  /**
   * Always loads through the original id with the given request, whichever version this instance
   * shows.
   */
  public final Entry getLatest(CJournalRequest jrequest) throws AuthenticationException, JournalException {
    return ctx().getJournal().getEntry(getOriginalId(), jrequest);
  }
    
  public final void setThreadPosition(int threadPosition) {
    this.threadPosition = threadPosition;
  }
  
  /**
   * Null when no search was evaluated; otherwise the ids of the items the search matched.
   */
  public final Set<Integer> getMatchingItemIds() {
    final Matches<?> entryMatches = activeSearchMatches.get();
    if (entryMatches == null) {
      return null;
    }
    return entryMatches.getSdkMatchingItemIds();
  }

  /**
   * Only content entries that are neither proxies nor templates may have a share folder.
   */
  public final boolean isEligibleForShareFolder() {
    if (isContent()) {
      if (isProxy() || isTemplate()) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public final List<? extends LabelNameBucket> getLabelNameBuckets() {
    return getEntryClass().getLabelNameBuckets();
  }
  
  public final List<? extends ReferenceBucket> getReferenceBuckets() {
    return getEntryClass().getReferenceBuckets();
  }

  public final void setResultId(String resultId) {
    this.resultId = resultId;
  }
  
  public final TextFormat getRenderingFormat() {
    return mainJRequest.getRendererSet().getTextFormat();
  }

  public final boolean hasEmailHeaders() {
    return entryInfo.hasEmailHeaders();
  }
  
  /**
   * Built once from the visible versions and sorted oldest first. A denied history read is
   * recorded as a permissions conflict on the main request at this point.
   */
  public final SortedSet<T> getHistoryIdsImpl() {
    if (history == null) {
      history = ImmutableSortedSet.copyOf(TractionId_.SAME_PROJECT_OLDEST_ENTRY_FIRST,  getInitHistory()); 
    }
    return history;
  }
 
  public final List<Entry> getFlattenedThread(CJournalRequest jrequest) {
    return getFlattenedThread(jrequest, isComment());
  }
  
  /**
   * Delegates to the journal, which must be an AbstractJournal for the cast to succeed.
   */
  public final List<Entry> getFlattenedThread(CJournalRequest jrequest, boolean includeThreadRoot) {
    return ((AbstractJournal) ctx().getJournal()).getFlattenedThread(this, jrequest, includeThreadRoot);
  }

  /**
   * A label request counts only when it names at least one label.
   */
  protected final boolean labelRequestInEffect() {
    if (labelRequest == null) {
      return false;
    }
    if (ArrayUtils.isEmpty(labelRequest.getRequestedLabels())) {
      return false;
    }
    return true;
  }
  
  public final Iterator<I> rawItemIterator() {
    return items().iterator();
  }

  public final Project_ project() {
    return tractionId.project();
  }
  
  // ************************************************************************
  // HELPERS
  // ************************************************************************
  
  protected final List<I> items() {
    // Forces the item list to be built so callers never see a null list.
    fillInItemList();
    return itemList;
  }
  
  /**
   * Both itemList and leadItem are set here together, so any code that reads leadItem must call
   * this first.
   */
  protected final void fillInItemList()
  {
    if (itemList == null) {
      itemList = createItemList();
      if (itemList.size() > 1) {
        leadItem = itemList.get(1);
      } else { 
        leadItem = createSyntheticLeadItem();
      }
    }
  }

  protected final ItemIterator createItemIterator(Iterable<I> localItemList) {
    return createItemIterator(localItemList, null);
  }
  
  /**
   * A non-null filter wraps the list in a lazy Guava view, tested as the iterator advances; a null
   * filter passes the list through unchanged.
   */
  protected final ItemIterator createItemIterator(Iterable<I> localItemList, Predicate<? super Item> filter) {
    final Iterable<I> useItems;
    if (filter == null) {
      useItems = localItemList; 
    } else {
      useItems = Iterables.filter(localItemList, filter::test);
    }
    return new CollectionItemIterator(useItems);
  }
  
  /**
   * Compares the title of the parent entry with this comment's title, both normalized, so a
   * comment titled "Re: Plan" on an entry titled "Plan" counts as having the default title. A
   * comment with no target never does.
   */
  protected final boolean hasDefaultCommentTitle()
  {
    final Item parentItem = getCommentTarget();
    if (parentItem == null) {
      return false;
    }
    final Item parentTitleItem;
    if (parentItem.isTitle()) {
      parentTitleItem = parentItem;
    } else {
      parentTitleItem = parentItem.getEntry().getTitleItem();
    }
    
    return getNormalizedTitleContentForCommentTitleComparison(parentTitleItem).equals(
           getNormalizedTitleContentForCommentTitleComparison(getTitleItem()));
  }
  
  /**
   * Empty text gives "". A leading "re:" in any case is cut off with the first three characters
   * before trimming, so "Re:  Plan " becomes "Plan".
   */
  private static final String getNormalizedTitleContentForCommentTitleComparison(Item titleItem)
  {
    final String titleText = titleItem.getContentText();
    if (StringUtils.isEmpty(titleText)) {
      return "";
    }
    if (StringUtils.startsWithIgnoreCase(titleText, "re:")) {
      return StringUtil.getTrimmedSubstring(titleText, 3);
    }
    return titleText.trim();
  }
  
  /**
   * Uses the display options of the item's own entry format: one set while a search is active on
   * the entry, another otherwise.
   */
  protected final static Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, AbstractItem<?> item) {
    if (item.getEntry().isSearchActive()) {
      return item.sdkEntryImpl().entryFormat.getItemDisplayOptionsSearch(jrequest, item);
    }
    return item.sdkEntryImpl().entryFormat.getItemDisplayOptionsNormal(jrequest, item);
  }

  protected final static boolean applyItemDisplayOptions(AbstractItem<?> item, AbstractItem<?> previousItem, CJournalRequest itemJreq) {
    return applyItemDisplayOptions(item, previousItem, getItemDisplayOptions(itemJreq, item));
  }
  
  /**
   * A shown item may also be highlighted. For a hidden item, the previous item, unless it already
   * has an ellipsis target, records this item's id as the place where items were skipped; the
   * caller then leaves the hidden item out.
   */
  protected final static boolean applyItemDisplayOptions(AbstractItem<?> item, AbstractItem<?> previousItem, Set<? extends Item.DisplayOption> options) {
    if (options.contains(Item.StandardDisplayOption.SHOW)) {
      if (options.contains(Item.StandardDisplayOption.HIGHLIGHT)) {
        item.setHighlighted(true);
      }
      return true;
    } 
    if (previousItem != null && previousItem.getEllipsesTargetId() == null) {
      final TractionId_ useEntryId = item.sdkEntryImpl().tractionId;
      previousItem.setSkippedItemId(useEntryId.project().getItemNumberId(useEntryId.entry(), item.getNumber()));
    }
    return false;
  }
  

  /**
   * If fewer than two items survived and a second raw item exists, that item is added
   * unhighlighted and the title's skipped-item marker is cleared, so a title is not shown alone
   * when the volume allows more.
   */
  protected final static <I extends AbstractItem<?>> void showAtLeastOneAdditionalItem(I[] rawItems, Collection<? super I> newItemList, CJournalRequest itemJreq) {
    if (newItemList.size() < 2 && rawItems.length > 1 && shouldShowAtLeastOneAdditionalItemIfAvailable(itemJreq, 0)) {
      newItemList.add(rawItems[1]);
      rawItems[1].setHighlighted(false);
      rawItems[0].setSkippedItemId(null);
    }
  }

  /**
   * Two or more shown items need nothing more; volumes 't' and 'd' never add an extra item.
   */
  protected final static boolean shouldShowAtLeastOneAdditionalItemIfAvailable(CJournalRequest itemJreq, int shownItemCount) {
    if (shownItemCount >= 2) {
      return false;
    }
    return switch (itemJreq.getVolume()) {
      case 't', 'd' -> false;
      default -> true;
    };
  }
  
  /**
   * Requires a non-empty item list, because getFirst throws on an empty one; the result is the
   * title plus the subclass's feed summary item.
   */
  protected final static <I extends AbstractItem<?>> ArrayList<I> getFeedVolumeItemList(AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> entry, List<I> normalItemList, CJournalRequest itemJreq) {
    final ArrayList<I> ret = new ArrayList<I>(2);
    ret.add(normalItemList.getFirst()); // title
    ret.add(entry.createFeedSummaryItem()); // feed
    return ret;
  }
  
  /**
   * Same precondition as the feed list; the snippet is computed from every item after the title
   * and wrapped as item number 1.
   */
  protected final static <I extends AbstractItem<?>> ArrayList<I> getSnippetsVolumeItemList(AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> entry, List<I> normalItemList, CJournalRequest itemJreq) {
    final ArrayList<I> ret = new ArrayList<I>(2);
    ret.add(normalItemList.getFirst()); // title
    ret.add(entry.createSnippetItem(entry.getComputedSnippet(normalItemList.subList(1, normalItemList.size())), 1)); // snippet
    return ret;
  }

  /**
   * Comment threads are loaded on a copy with volume 'c', no result limit (-1), offset 0 and a
   * fresh entry format, so the caller's paging and format don't cut the thread short.
   */
  protected final static CJournalRequest getJournalRequestForCommentThread(CJournalRequest jrequest) {
    final JournalRequest jreq = jrequest.copy();
    jreq.setVolume('c');
    jreq.setMaxResults(-1);
    jreq.setResultsOffset(0);
    jreq.setEntryFormat(new EntryFormat());
    return jreq;
  }

  /**
   * The entry must be an AbstractEntry, or the cast throws ClassCastException.
   */
  public static final EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo(Entry entry) {
    return ((AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) entry).getEntryInfo();
  }

  /**
   * Identity matches and empty matches mark no particular item, so only a specific match that
   * includes the item id counts as a hit.
   */
  protected final boolean isItemSearchHit(int itemId) {
    final Matches<?> entryMatches = activeSearchMatches.get();
    if (entryMatches == null) {
      return false;
    }
    if (entryMatches.isEmpty() || entryMatches.isIdentity()) {
      return false;
    }
    if (entryMatches.includes(itemId)) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds a separate thread that is not stored in commentThread, using the comment-thread request
   * derived from the main request, and keeps only its activity list.
   */
  protected final void fillInThreadActivity() {
    CommentThread_ thread = new CommentThread_(this, null);
    CJournalRequest jr = getJournalRequestForCommentThread(mainJRequest);
    fillInCommentThread(thread, jr, "|", null);
    threadActivity = new ArrayList<>(thread.getActivity(jr));
  }

  protected final FileRepository attachmentStore() {
    return journalInfo.getFileRepository();
  }
  
  protected final PseudoToken createPseudoToken(CJournalRequest itemJreq) {
    return PseudoTokens.createPseudoToken(this, itemJreq);
  }
  
  protected final TractionId_ tractionId() {
    return tractionId;
  }

  protected final TractionId_ originalId() {
    return originalId;
  }

  /**
   * @return true if both the source and the target of the given reference are this entry
   */ 
  protected final boolean isSelfReferenceToExact(Reference outgoingRef) {
    if (tractionId.isSameEntry(outgoingRef.getTargetId()) && tractionId.isSameEntry(outgoingRef.getTractionId())) {
      return true;
    }
    return false;
  }

  /**
   * Returns null here; subclasses that can find an embedded image override this, and
   * getFirstEmbeddedImage caches the result.
   */
  protected Icon loadFirstEmbeddedImage() {
    return null;
  }

  // ************************************************************************
  // PACKAGE IMPL
  // ************************************************************************

  final CommentThread_ commentThread() {
    return commentThread;
  }

  /**
   * Reads the "targets" set from the erase properties, converts each value to a long fully
   * qualified id, turns each into an entry id, and keeps only ids the user may read in permission
   * mode.
   */
  final Set<T> erasureTargets() {
    return SimpleProperties.loadSet(erasureProperties(), "targets").stream().
                            map(NativeTypeConversion.STRING2LONG).
                            map(fqid -> atoms().getEntryId(fqid)). 
                            filter(id -> ctx().security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION)). // filter to client allowed
                            collect(Collectors.toSet());
  }
  
  // ************************************************************************
  // PRIVATE IMPL
  // ************************************************************************
  
  private final Function<EntryField, EntryField.ValueSet<?>> entryFieldValues() {
    // Created on first use and kept for the life of this instance.
    if (entryFieldValuesCache == null) {
      entryFieldValuesCache = EntryField.createValueSetCache(this);
    }
    return entryFieldValuesCache;
  }
  
  /**
   * The label grouper uses the project of this entry's id, while the reference grouper below uses
   * the containing project.
   */
  private final void fillInLabelGrouper() {
    if (labelGrouper == null) {
      labelGrouper = new LabelGrouper_(ctx(), getLabelNameBuckets(), getTractionId().getProject());
    }
  }

  private final void fillInReferenceGrouper() {
    if (referenceGrouper == null) {
      referenceGrouper = new ReferenceGrouper_(ctx(), getReferenceBuckets(), getContainingProject());
    }
  }

  /**
   * Asks the repository for attachment records, then loads each one for the main request. Failures
   * are recorded per number instead of stopping the loop, so one unreadable attachment does not
   * hide the rest; a null or empty record list gives empty maps.
   */
  private final LoadedAttachments loadAllAttachments() {
    final FileRepository store = attachmentStore();
    final List<? extends AttachmentInfo> attachments = store.load(this);
    final SortedMap<Integer, Attachment> id2attachment = new TreeMap<>();
    final Map<Integer, Exception> id2error = new HashMap<>();
    if (CollectionsUtil.isNullOrEmpty(attachments)) {
      return new LoadedAttachments(id2attachment, id2error);
    }
    for (AttachmentInfo info : attachments) {
      final int number = info.getTractionId().getId();
      final Attachment attachment;
      try {
        attachment = store.getAttachment(mainJRequest, info, this, null, false);
      } catch (AuthenticationException e) {
        // An error is recorded only while no attachment with that number has loaded; further
        // failures for the same number are added to the first one as suppressed exceptions.
        if (!id2attachment.containsKey(number)) {
          final Exception already = id2error.get(number);
          if (already == null) {
            id2error.put(number, e);
          } else {
            already.addSuppressed(e);
          }
        }
        if (Debug.sdk.enabled()) {
          Debug.logInfo(Debug.sdk, e, "The requesting user doesn't seem to be able to read "+info+" attached to "+this);
        }
        continue;
      } catch (DocumentLoadFailedException | RuntimeException e) {
        if (!id2attachment.containsKey(number)) {
          final Exception already = id2error.get(number);
          if (already == null) {
            id2error.put(number, e);
          } else {
            already.addSuppressed(e);
          }
        }
        Debug.logError(e, "Failed to load attachment for "+info+" which was supposed to be attached to "+this);
        continue;
      }
      // When two records load with the same number, the first one stays and the duplicate is only
      // logged.
      final Attachment already = id2attachment.putIfAbsent(number, attachment);
      if (already != null) {
        Debug.logWarning("Loaded duplicate attachment "+attachment+" to "+this+".");
      }
    }
    return new LoadedAttachments(id2attachment, id2error);
  }
  
  /**
   * A stored snippet item exists only for volume 's', where the second item is taken as the
   * snippet; ineligible entries and shorter lists give null.
   */
  private final I getSnippetItem()
  {
    if (isIneligibleForSnippet()) {
      return null;
    }
    if (mainJRequest.getVolume() == 's') {
      fillInItemList();
      if (itemList.size() >= 2) {
        return itemList.get(1);
      }
    }
    return null;
  }
  
  /**
   * Returned as a lambda so that every iteration asks the subclass for a new iterator; ineligible
   * entries give an empty list.
   */
  private final Iterable<I> getItemsForSnippetComputation() {
    if (isIneligibleForSnippet()) {
      return Collections.emptyList();
    }
    return this::getItemIteratorForSnippetComputation;
  }
  
  /**
   * Offers subclasses the non-title, non-synthetic items of this instance as snippet sources,
   * filtered lazily on each iteration.
   */
  protected Iterable<I> getItemsForSnippetComputationFromReloadedFullVolumeEntry() {
    return () -> items().stream().filter(this::includeItemForSnippetComputationFromReloadedFullVolumeEntry).iterator();
  }
  
  private final boolean includeItemForSnippetComputationFromReloadedFullVolumeEntry(I item) {
    if (item.isSynthetic() || item.isTitle()) {
      return false;
    }
    return true;
  }
    
  /**
   * Entries loaded as the latest with entry type 1, and erased entries, get no snippet.
   */
  private final boolean isIneligibleForSnippet() {
    if (entryInfo.isWarpedToLatest() && getEntryType() == 1) {
      return true;
    }
    if (wasErased()) {
      return true;
    }
    return false;
  }

  private final StandardSearchResultHighlighter getSnippetSearchResultHighlighter(SnippetSize snippetSize, SearchTermHighlighter termHighlighter, String betweenParts, TextFormat outputFormat) {
    return StandardSearchResultHighlighter.createInstance(mainJRequest.getSearchResultHighlighterTerms(), 
                                                          (SearchTermHighlighter) ObjectUtils.defaultIfNull(termHighlighter, SearchResultHighlighter.getDefaultSearchTermHighlighter(outputFormat)), 
                                                          (SnippetSize) ObjectUtils.defaultIfNull(snippetSize, StandardSnippetSize.MEDIUM),
                                                          (String) ObjectUtils.defaultIfNull(betweenParts, " ... "));
  }

  private final String getComputedSnippet(Iterable<I> useItems) {
    return getComputedSnippet(useItems, mainJRequest.getSearchHighlighter(), TextFormat.HTML, COMPUTED_ENTRY_SNIPPET_OPTIONS);
  }

  /**
   * Item renderings are always passed in as HTML; only the output format varies.
   */
  private final String getComputedSnippet(Iterable<I> useItems, SearchResultHighlighter highlighter, TextFormat outputFormat, SearchResultHighlighter.Options options) {
      return highlighter.getHighlightedText(getItemRenderingsForSnippetComputation(useItems), TextFormat.HTML, outputFormat, options);
  }
    
  /**
   * Each item's snippet content is converted lazily while the highlighter iterates.
   */
  private final Iterable<String> getItemRenderingsForSnippetComputation(Iterable<I> useItems) {
    return CollectionsUtil.convertingIterable(useItems, AbstractItem::getContentSafeForSnippet);
  }
  
  private final SharedData sharedData() {
    return ctx().getSharedData();
  }
  
  /**
   * Maps each failure kind to its own attempt type so that the failure can be cached and reported
   * later rather than thrown here.
   */
  private final File.FileLoadAttempt tryToLoadShare() {
    try {
      return new File.SuccessfulFileLoadAttempt(getTractionId().getShare(ctx()));
    } catch (AuthenticationException e) {
      return new File.NotAllowedFileLoadAttempt(e);
    } catch (DocumentLoadFailedException e) {
      return new File.FailedFileLoadAttempt(e);
    } catch (RuntimeException e) {
      return new File.ErrorFileLoadAttempt(e);
    }
  }

  /**
   * Resolves the attachment directory from the original id and loads it with a clean request,
   * turning failures into attempt objects the same way as tryToLoadShare.
   */
  private final File.FileLoadAttempt tryToLoadAttachmentsRoot() {
    try {
      final String path = FileRepositoryUtil.getEntryAttachmentDirectorySubPathFromOriginalId(originalId);
      return new File.SuccessfulFileLoadAttempt(ctx().getJournal().getFile(path, ctx().createCleanJournalRequest()));
    } catch (AuthenticationException e) {
      return new File.NotAllowedFileLoadAttempt(e);
    } catch (DocumentLoadFailedException e) {
      return new File.FailedFileLoadAttempt(e);
    } catch (RuntimeException e) {
      return new File.ErrorFileLoadAttempt(e);
    }
  }

  private final String sharedFolderKey() {
    return sharedDataKey("shareFolder", true);
  }

  private final String attachmentsRootFolderKey() {
    return sharedDataKey("attachmentsRoot", true);
  }
  
  private final String standardDateKey() {
    return sharedDataKey("standardDates", false);
  }
  
  /**
   * For an original entry named N, the share key is "_Entry_shareFolder_N". The per-version date
   * key instead uses the name of this id, with "_exact" appended for exact views, so exact and
   * entry-wide views cache dates apart.
   */
  private final String sharedDataKey(String name, boolean forAllVersions) {
    StringBuilder ret = new StringBuilder();
    ret.append("_Entry_");
    ret.append(name);
    ret.append('_');
    if (forAllVersions) {
      ret.append(getOriginalId().getName());
    } else {
      ret.append(getTractionId().getName());
      if (isExact()) {
        ret.append("_exact");
      }
    }
    return ret.toString();
  }

  private final String getCustomEntryTypeFromCustomType() {
    return getEntryClassFromNameNullOnDefault(entryInfo.getCustomEntryType());
  }
  
  private final String getCustomEntryTypeFromEntryClassProperty() {
    
    return getEntryClassFromNameNullOnDefault(SimpleProperties.loadString(getProperties(), "_class", null));
  }
  
  /**
   * A name with no matching configured class is returned as given; the default class gives null,
   * and any other class its configured name.
   */
  private final String getEntryClassFromNameNullOnDefault(String className) {
    if (className == null) {
      return null;
    }
    final EntryClass fromClassName = ConfigurationManager.getEntryClasses().getEntryClass(className);
    if (fromClassName == null) {
      return className;
    }
    if (fromClassName.isDefault()) {
      return null;
    }
    return fromClassName.getName();
  }
  
  /**
   * The request is used only by the first call; once a thread is cached, later requests are
   * ignored.
   */
  private final void fillInCommentThread(CJournalRequest threadJreq) {
    if (commentThread != null) {
      return;
    }
    fillInCommentThread(threadJreq, "|", null);
  }
  
  /**
   * Each entry in the thread gets its own CommentThread_ stored in its commentThread field, linked
   * to the parent thread; the thread request is derived again from the caller's request.
   */
  private final void fillInCommentThread(CJournalRequest threadJreq, String alreadySeen, CommentThread_ parentThread) {
    commentThread = new CommentThread_(this, parentThread);
    fillInCommentThread(commentThread, getJournalRequestForCommentThread(threadJreq), alreadySeen, parentThread);
  }
  
  /**
   * alreadySeen holds the ids on the path from the root, each framed by "|". Starting from "|",
   * root R becomes "|R|" and its child C becomes "|R|C|", so a comment that points back to an
   * ancestor is skipped, which ends cycles. All comments of this entry are added before recursing,
   * and each child sees only the ids of its own ancestors.
   */
  private final void fillInCommentThread(CommentThread_ ct,
                                         CJournalRequest threadJreq,
                                         String alreadySeen,
                                         CommentThread_ parentThread) {
    
    alreadySeen += getTractionId()+"|";
    List<AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> children = new ArrayList<>();
    ItemIterator items = getItemsForCommentThread(threadJreq);
    while (items.hasNext()) {
      Item i = items.nextItem();
      if (i.isSynthetic()) {
        continue;
      }
      EntryIterator itemComments = i.getComments(threadJreq);
      int itemid = i.getId();
      while (itemComments.hasNext()) {
        Entry itemComment = itemComments.nextEntry();
        if (!alreadySeen.contains("|"+itemComment.getTractionId()+"|")) {
          ct.addComment(itemid, (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) itemComment);
          children.add((AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) itemComment);
        }
      }
    }
    for (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> child : children) {
      child.fillInCommentThread(threadJreq, alreadySeen, ct);
    }
  }

  /**
   * Returns null when this entry's custom type differs from the required one. Otherwise it returns
   * the first readable entry named by a system label of the other type on the title item; entries
   * that fail to load are logged and the next label is tried.
   */
  private final Entry getEntryFromEntryLabelName(CJournalRequest jrequest, String requiredEntryType, String requiredOtherEntryType) {
    if (requiredEntryType != null) {
      if (!requiredEntryType.equals(getCustomEntryType())) {
        return null;
      }
    }
    for (LabelIterator titleItemLabels = getTitleItem().getLabels().getSystem(ImmutableSet.of(requiredOtherEntryType));
        titleItemLabels.hasNext();) {
        final TractionId otherEntryId = titleItemLabels.next().getLabelName().getTractionId();
        try {
          final JournalRequest_ jreq = ((JournalRequest_) jrequest).createChildRequest();
          jreq.setFocusRange(StandardDateRange.createSimpleAllInstance(jrequest.getContext().getTodaysDate()));
          jreq.setSearchActive(false);
          return ctx().getJournal().getEntry(otherEntryId, jrequest);
        } catch (AuthenticationException | DraftNotVisibleException e) {
          Debug.logInfo(Debug.sdk, e, "Not allowed to read the entry "+otherEntryId);
        } catch (JournalException e) {
          Debug.logError(e, "Unexpected failure loading "+otherEntryId);
        }
    }
    return null;
  }

  /**
   * Same type check as the single-entry form, giving null on a mismatch; with no matching labels
   * it returns the shared empty iterator instead of querying the journal.
   */
  private final EntryIterator getEntriesFromEntryLabelNames(CJournalRequest jrequest, String requiredEntryType, String requiredOtherEntryType) {
    if (requiredEntryType != null) {
      if (!requiredEntryType.equals(getCustomEntryType())) {
        return null;
      }
    }
    List<TractionId> ids = new ArrayList<>();
    for (LabelIterator titleItemLabels = getTitleItem().getLabels().getSystem(ImmutableSet.of(requiredOtherEntryType));
        titleItemLabels.hasNext();) {
        ids.add(titleItemLabels.next().getLabelName().getTractionId());
    }
    if (ids.isEmpty()) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    return ctx().getJournal().getEntries(ids.toArray(new TractionId[ids.size()]), jrequest);
  }
  
  /**
   * The placeholder stands in for a missing date so that computeIfAbsent stores it; a null value
   * would not be stored and would be computed again.
   */
  private final Function<String, UTCDisplayDate> entry2date(DateType type) { 
    return key -> ObjectUtils.defaultIfNull(type.getDateFromEntry(this), StandardDates.NO_DATE_PLACEHOLDER);
  }
  
  /**
   * The shared data holds the map softly, so it may be dropped under memory pressure and rebuilt
   * on a later call.
   */
  private final StandardDates getStandardDates() {
    return sharedData().getOrCreateAndPutSoft(standardDateKey(), StandardDates.class, StandardDates::new);
  }
 
  /**
   * This entry's original id is marked as seen first, so a thread that loops back to this entry
   * stops there.
   */
  private final void fillInPath() {
    final ImmutableList.Builder<TractionId> builder = ImmutableList.builder();
    final Set<TractionId> entryIds = new HashSet<>();
    entryIds.add(getOriginalId());
    visitCommentParent(getCommentTarget(), builder, entryIds);
    threadPathIds = builder.build();
  }
  
  /**
   * Recurses to the grandparent before adding the current target, so the path comes out from the
   * oldest ancestor down. For C commenting on an item of B, which comments on an item of A, the
   * path is [A's item, B's item]. An entry already seen ends the climb.
   */
  private final void visitCommentParent(Item commentTarget, 
                                        ImmutableList.Builder<TractionId> path, 
                                        Set<TractionId> entryIds) {
    if (commentTarget == null) {
      return;
    }
    final TractionId itemId = commentTarget.getTractionId().getOriginal();
    final TractionId entryId = itemId.removeItem();
    if (!entryIds.add(entryId)) {
      return;
    }
    visitCommentParent(commentTarget.getEntry().getCommentTarget(), path, entryIds);
    path.add(itemId);
  }
  
  /**
   * Sources are tried in order: the reply-to header, the from header, then the author or the
   * stored author properties. If none gives an address, an empty address is stored so the search
   * is not repeated.
   */
  private final void fillInEmailReplyAddress() {

    if (emailReplyAddress != null) {
      return; // already initialized
    }
    if (fillInEmailReplyInfoFromEmailHeaders()) {
      return;
    }
    if (fillInRecipientAddressFromEntryAuthorOrProps()) {
      return;
    }
    emailReplyAddress = new EmailAddress("", null); // nothing could be found, so we will make do with nothing
  }
  
  /**
   * Reply-to beats from; the raw address and the friendly name are both split out of the same
   * header value.
   */
  private final boolean fillInEmailReplyInfoFromEmailHeaders() {
    final EmailHeaders headers = getEmailHeaders();
    if (headers == null) {
      return false;
    }
    String address = headers.getHeader("reply-to");
    if (StringUtils.isNotBlank(address)) {
      emailReplyAddress = new EmailAddress(MailUtil.getRawAddressFromFriendlyEncoding(address),
                                           MailUtil.getFriendlyNameFromFriendlyEncoding(address));
      return true;
    }
    address = headers.getHeader("from");
    if (StringUtils.isNotBlank(address)) {
      emailReplyAddress = new EmailAddress(MailUtil.getRawAddressFromFriendlyEncoding(address),
                                           MailUtil.getFriendlyNameFromFriendlyEncoding(address));
      return true;
    }
    
    return false;
    
  }
  
  /**
   * Named accounts use the user's full name and preferred email; otherwise the author_name and
   * author_email properties are used. Only a non-blank address counts as found.
   */
  private final boolean fillInRecipientAddressFromEntryAuthorOrProps() {
    final String authorName;
    final String authorEmailAddress;
    final User author = getAuthor();
    
    if (author.isNamedAccount()) {
      authorName = author.getFullName();
      authorEmailAddress = author.getPreferredEmail(ctx());
    } else {
      final GetProperty eprops = getProperties();
      authorName = SimpleProperties.loadString(eprops, "author_name");
      authorEmailAddress = SimpleProperties.loadString(eprops, "author_email");
    }

    if (StringUtils.isNotBlank(authorEmailAddress)) {
      emailReplyAddress = new EmailAddress(authorEmailAddress, authorName);
      return true;
    }
    return false;
  }

  private final GetProperty erasureProperties() {
    return getProperties().getNamespace("__erase");
  }

  /**
   * The find context exists only when the request carried a unified search context at
   * construction.
   */
  private final UnifiedSearchFindContext<Entry> findContext() {
    if (unifiedSearchResult != null) {
      return unifiedSearchResult.findContext;
    }
    return null;
  }

  /**
   * Operates on this entry together with the unified find context, if any; a request without an
   * evaluator gives null matches.
   */
  private final <M extends Matches<M>> M loadMatches(Matches.Factory<M> matchFactory) {
    final Evaluator evaluator = mainJRequest.evaluator();
    if (evaluator != null) {
      return evaluator.eval(new Operand(this, findContext()), matchFactory);
    }
    return null;
  }

  /**
   * Id type 1 is checked as an item number, 2 as an attachment number, 3 as an item id and 4 as a
   * section id; any other type is treated as the entry itself, exactly available.
   */
  private final Entry.IdMatchResult subIdMatchResult(TractionId id) {
    return switch (id.getType()) {
    case 1 -> itemNumberMatchResult(id.getId());                 
    case 2 -> attachmentNumberMatchResult(id.getId());          
    case 3 -> itemIdMatchResult(id.getId());                    
    case 4 -> sectionIdMatchResult(id.getSectionId());
    default -> Entry.IdMatchResult.EXACT_AVAILABLE;
    };
  }

  /**
   * A negative id is never available. When all items are certainly loaded, a hit returns at once
   * and only other versions are searched after a miss; otherwise every visible version, this one
   * included, is searched, and a match found here is still reported through
   * thisEntryButOnOtherVersion.
   */
  private final Entry.IdMatchResult itemIdMatchResult(int id) {
    if (id < 0) {
      return Entry.IdMatchResult.EXACT_UNAVAILABLE;
    }
    boolean includeThisVersion = true;
    if (definitelyLoadedAllItems()) {
      if (getItemById(id) != null) {
        return Entry.IdMatchResult.EXACT_AVAILABLE;
      }
      includeThisVersion = false;
    }
    final TractionId versionId = findVersionWithItemId(id, includeThisVersion);
    if (versionId == null) {
      return Entry.IdMatchResult.EXACT_NONE;
    }
    return Entry.IdMatchResult.thisEntryButOnOtherVersion(versionId);
  }
  
  /**
   * Same flow as for item ids, but checked by item number against each version's item count.
   */
  private final Entry.IdMatchResult itemNumberMatchResult(int number) {
    if (number < 0) {
      return Entry.IdMatchResult.EXACT_UNAVAILABLE;
    }
    boolean includeThisVersion = true;
    if (definitelyLoadedAllItems()) {
      if (getItemByNumber(number) != null) {
        return Entry.IdMatchResult.EXACT_AVAILABLE;
      }
      includeThisVersion = false;
    }
    final TractionId versionId = findVersionWithItemNumber(number, includeThisVersion);
    if (versionId == null) {
      return Entry.IdMatchResult.EXACT_NONE;
    }
    return Entry.IdMatchResult.thisEntryButOnOtherVersion(versionId);
  }
  
  /**
   * Valid numbers run from 1 up to one below the next number to be assigned; with next number 4,
   * only 1 to 3 pass. A number not present in this version is then looked for in other visible
   * versions.
   */
  private final Entry.IdMatchResult attachmentNumberMatchResult(int number) {
    if (number < 1 || number >= entryInfo.getNextAttachmentNumber()) {
      return Entry.IdMatchResult.EXACT_UNAVAILABLE;
    }
    if (hasAttachment(number)) {
      return Entry.IdMatchResult.EXACT_AVAILABLE;
    }
    final TractionId versionId = findVersionWithAttachmentNumber(number, false);
    if (versionId == null) {
      return Entry.IdMatchResult.EXACT_NONE;
    }
    return Entry.IdMatchResult.thisEntryButOnOtherVersion(versionId);
  }
  
  /**
   * Checks this version's sections first, then any other visible version that has a matching
   * section.
   */
  private final Entry.IdMatchResult sectionIdMatchResult(String id) {
    if (hasSection(id)) {
      return Entry.IdMatchResult.EXACT_AVAILABLE;
    }
    final TractionId versionId = findOtherVersionWithSectionId(id);
    if (versionId == null) {
      return Entry.IdMatchResult.EXACT_NONE;
    }
    return Entry.IdMatchResult.thisEntryButOnOtherVersion(versionId);
  }

  /**
   * Each finder returns the id of any matching visible version, with no order promised.
   */
  private final T findVersionWithItemId(int id, boolean includeThisVersion) {
    if (id < 0) {
      return null;
    }
    return visibleVersionsForSearch(includeThisVersion).filter(e -> e.hasItemId(id)).map(EntryInfo::getTractionId).findAny().orElse(null);
  }

  private final T findVersionWithItemNumber(int number, boolean includeThisVersion) {
    if (number < 0) {
      return null;
    }
    // Item numbers count from 0, so a version with 3 items holds numbers 0, 1 and 2.
    return visibleVersionsForSearch(includeThisVersion).filter(e -> number < e.getItemCount()).map(EntryInfo::getTractionId).findAny().orElse(null);
  }

  private final T findVersionWithAttachmentNumber(int number, boolean includeThisVersion) {
    if (number < 0) {
      return null;
    }
    // A version holds every number below its next attachment number.
    return visibleVersionsForSearch(includeThisVersion).filter(e -> number < e.getNextAttachmentNumber()).map(EntryInfo::getTractionId).findAny().orElse(null);
  }

  private final T findOtherVersionWithSectionId(String id) {
    return visibleVersionsForSearch(false).filter(e -> hasMatchingSection(e, id)).map(EntryInfo::getTractionId).findAny().orElse(null);
  }

  /**
   * Only volumes 'c' and 'n' guarantee that the item list holds every item, which lets a miss rule
   * out this version.
   */
  protected final boolean definitelyLoadedAllItems() {
    return switch (jreq().getVolume()) {
      case 'c', 'n' -> true;
      default -> false;
    };
  }
  
  private final Set<T> getInitHistory() {
    return ImmutableSet.copyOf(visibleVersions(true).map(EntryInfo::getTractionId).iterator());
  }
  
  /**
   * Without permission to read history, only this entry's record is visible. Otherwise the full
   * history from metadata is filtered by a copy of the main request; a failure to load it is
   * logged and gives an empty stream.
   */
  private final Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersions(boolean recordPermissionsConflicts) {
    if (!shouldFillInRealEditHistory(recordPermissionsConflicts)) {
      return Stream.of(entryInfo);
    }
    try {
      final JournalRequest_ useJreq = (JournalRequest_) mainJRequest.copy();
      return meta().getHistory(originalId.getFqid()).stream().filter(useJreq::isVisible);
    } catch (EntryOutOfRangeException e) {
      Debug.logError(e, "Failed to load entry history for "+originalId);
      return Stream.empty();
    }
  }
  
  /**
   * Search lookups pass false so that a probe never marks the request as having a permissions
   * conflict.
   */
  private final Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersionsForSearch(boolean includeThisVersion) {
    Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersions = visibleVersions(false); // permission conflicts are not recorded for search
    if (!includeThisVersion) {
      final long fqid = entryInfo.getFqid();
      visibleVersions = visibleVersions.filter(e -> fqid != e.getFqid());
    }
    return visibleVersions;
  }
  
  /**
   * History permission is checked with draft preview mode switched on in the context, and the old
   * mode is restored in the finally block even when the check throws.
   */
  private final boolean shouldFillInRealEditHistory(boolean recordPermissionsConflicts) {
    final boolean oldmode = ctx().setDraftPreviewMode(true);
    try {
      final boolean okay = checkReadHistory();
      if (!okay && recordPermissionsConflicts) {
        mainJRequest.setHadPermissionsConflict(true);
      }
      return okay;
    } finally {
      ctx().setDraftPreviewMode(oldmode);
    }
  }
  
  protected final boolean checkReadHistory() {
    return ctx().security().checkReadHistoryQ(originalId);
  }

  private final long getApproximateByteSizeImpl() {
    final Iterator<I> raw = rawItemIterator();
    long byteSize = 0L;
    while (raw.hasNext()) {
      byteSize += raw.next().getApproximateRenderingByteSize();
    }
    return byteSize;
  }
  
  /**
   * Loads the previous exact version with a clean request; null when this is the oldest visible
   * version or not an exact view.
   */
  private final AbstractEntry<?,?,?,?,?,?,?,?> previousVersionIfExists() throws AuthenticationException, JournalException 
  {
    final TractionId previousVersionId = getPreviousVersionId();
    if (previousVersionId == null) {
      return null;
    }
    return (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) ctx().getJournal().getExactEntry(previousVersionId, ctx().createCleanJournalRequest());
  }
  
  /**
   * Loaded on first use through attachments() and kept for the life of this instance.
   */
  private LoadedAttachments                                      attachments;
  private Date                                                   sortDate     = null;
  private int                                                    threadPosition = -1;
  
  private final LoadedAttachments attachments() {
    if (attachments == null) {
      attachments = loadAllAttachments();
    }
    return attachments;
  }
  
  private       CommentThread_                                   commentThread    = null;
  private       List<Entry>                                     threadActivity      = null;
  protected final ReferenceType                                 commentReferenceType;
  /**
   * Boxed so that null can mean not yet determined.
   */
  private       Boolean                                          isComment            = null;
  private       ImmutableSortedSet<T>                             history;

  /**
   * Memoized so that Proxy.fromEntry runs at most once per instance.
   */
  private final Supplier<Proxy>                                  proxy        = Suppliers.memoize(() -> Proxy.fromEntry(this));

  private EmailAddress                                           emailReplyAddress;

  private List<TractionId>                                       threadPathIds;

  private LabelGrouper                                           labelGrouper;
  private ReferenceGrouper_                                      referenceGrouper;
  
  private TokenRendererSet                                       rendererSet;

  private I                                                      leadItem;
  private String                                                 resultId;
  
  // cached item content
  private final ItemRenderingCache titleItemRenderingCache = new ItemRenderingCache(this::getTitleItem);

  private Function<EntryField, EntryField.ValueSet<?>>           entryFieldValuesCache;
  
  private String                                                 documentId;
  
  private Long                                                   approximateByteSize;
  
  private Icon                                                   firstEmbedded;
  
  /**
   * Null when the request had no unified search context, which also makes findContext return null.
   */
  private final MemoizingUnifiedSearchResultSuppiler             unifiedSearchResult;

  /**
   * The first call stores either the loaded image or the NO_ICON sentinel, so later calls never
   * load again; the sentinel is turned back into null for callers.
   */
  private final Icon getFirstEmbeddedImage() {
    if (firstEmbedded == null) {
      firstEmbedded = loadFirstEmbeddedImage();
      if (firstEmbedded == null) {
        firstEmbedded = NO_ICON;
      }
    }
    if (firstEmbedded == NO_ICON) {
      return null;
    }
    return firstEmbedded;
  }

  /**
   * With no embedded media ids every attachment is non-inline. Otherwise each attachment is placed
   * by whether the original form of its id appears among the embedded ids.
   */
  private final SeparatedAttachments createSeparatedAttachments(List<Attachment> all) {
    final List<? extends TractionId> inlineIds = getInlineAttachmentIds();
    if (inlineIds.isEmpty()) { // fast path
      return new SeparatedAttachments(ImmutableList.of(), all);
    } 
    final ImmutableList.Builder<Attachment> inline = ImmutableList.builder();
    final ImmutableList.Builder<Attachment> nonInline = ImmutableList.builder();
    for (Attachment attach : all) {
      if (inlineIds.contains(attach.getTractionId().getOriginal())) {
        inline.add(attach);
      } else {
        nonInline.add(attach);
      }
    }
    return new SeparatedAttachments(inline.build(), nonInline.build());
  }
  
  /**
   * Invalid ids are dropped and the rest reduced to their original form, to match against
   * attachment ids in createSeparatedAttachments.
   */
  private final List<? extends TractionId_> getInlineAttachmentIds() {
    return entryInfo.getEmbeddedMediaIds(mainJRequest).stream().
        filter(TractionId_::isValid).
        map(TractionId_::original).
        collect(Collectors.toList());
  }

  /**
   * Exact views always force the original author and creation date; among other views, only entry
   * types -3 and 0 use the project defaults.
   */
  private final boolean shouldForceAttributionAndDisplayDateToOriginal() {
    if (isExact()) {
      return true;
    }
    return switch (getEntryType()) {
      case -3, 0 -> false;
      default -> true;
    };
  }
  
  /**
   * NONE carries no user and LAST_UPDATE carries the update author. PUBLISHED_VERSION falls back
   * to LAST_UPDATE unless this is the current published version and its author loads; every other
   * type reports the original author.
   */
  private final Attribution<AttributionDisplayType> getAttribution(AttributionDisplayType type) {
    return switch (type) {
      case NONE -> new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.NONE, null);
      default -> new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.ORIGINAL, getAuthor());
      case LAST_UPDATE -> new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.LAST_UPDATE, getUpdateAuthor());
      case PUBLISHED_VERSION -> {
        if (!isCurrentPublished()) {
          yield getAttribution(AttributionDisplayType.LAST_UPDATE);
        }
        final User publishedVersionAuthor = getPublishedVersionAuthor();
        if (publishedVersionAuthor == null) {
          yield getAttribution(AttributionDisplayType.LAST_UPDATE);
        }
        yield new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.PUBLISHED_VERSION, publishedVersionAuthor);
      }
    };
  }

  private final void fillInIsComment() {
    if (isComment == null) {
      isComment = getInitIsComment(); 
    }
  }
  
  /**
   * Creates and stores an empty list on demand, so later reads through hasThreadActivity see a
   * non-null list.
   */
  private final List<Entry> threadActivity() {
    if (threadActivity == null) {
      threadActivity = new ArrayList<>();
    } 
    return threadActivity;
  }

  /**
   * An empty list or a labelled title with labels forced keeps the title. For comments, a default
   * title is dropped and otherwise the entry class decides; for other entries, the class's
   * flattened-thread setting decides.
   */
  private final boolean includeTitleItemInFlattenedThreadItems(boolean unlessLabeled, List<I> localItemList) {
    if (localItemList.isEmpty()) {
      return true;
    }
    if (unlessLabeled && localItemList.getFirst().hasLabel()) {
      return true;
    }
    if (isComment()) {
      if (hasDefaultCommentTitle()) {
        return false;
      } 
      return !getEntryClass().hideCommentTitle();
    }
    return !getEntryClass().hideEntryTitleInFlattenedThread();
  }

  /**
   * Non-comments and empty lists keep the title; comments drop it when it is the default title or
   * when the entry class hides comment titles, unless it is labelled and labels are forced.
   */
  private final boolean includeTitleItemInCommentItems(boolean unlessLabeled, List<I> localItemList) {
    if (localItemList.isEmpty() || !isComment()) {
      return true;
    }
    if (unlessLabeled && localItemList.getFirst().hasLabel()) {
      return true;
    }
    if (hasDefaultCommentTitle()) {  
      return false;
    } 
    if (getEntryClass().hideCommentTitle()) {
      return false;
    }
    return true;
  }
  
  /**
   * "blog" is stored as "entrystyleblog"; null stays null.
   */
  public static final String entrystyle_iface2prop(String entrystyle) {
    if (entrystyle == null) {
      return null;
    }
    return ENTRY_STYLE_PREFIX+entrystyle;
  }
  
  /**
   * A value shorter than the prefix is returned unchanged; any longer value loses its first ten
   * characters, so "entrystyleblog" becomes "blog".
   */
  public static final String entrystyle_prop2iface(String entrystyle, String defvalue) {
    if (entrystyle == null) {
      return defvalue;
    }
    if (entrystyle.length() < ENTRY_STYLE_PREFIX.length()) {
      return entrystyle;
    }
    return entrystyle.substring(ENTRY_STYLE_PREFIX.length());
  }
  
  private static final String ENTRY_STYLE_PREFIX = "entrystyle";

  /**
   * Per-version cache of dates keyed by date type name, held in shared data, with
   * NO_DATE_PLACEHOLDER recording a known missing date.
   */
  private static final class StandardDates {
    
    private final Map<String, UTCDisplayDate> dates = new HashMap<>();
    
    /**
     * The function runs only for a name not yet in the map; a stored placeholder is turned back
     * into null for callers.
     */
    public final UTCDisplayDate get(DateType type, Function<String, UTCDisplayDate> entry2date) {
      final UTCDisplayDate ret = dates.computeIfAbsent(type.getName(), entry2date);
      if (ret == NO_DATE_PLACEHOLDER) {
        return null;
      }
      return ret;
    }

    /**
     * Never returned by get; if its getDate is called anyway, it logs a warning and returns the
     * current time rather than failing.
     */
    public static final UTCDisplayDate NO_DATE_PLACEHOLDER = new UTCDisplayDate() {
      
      @Override
      public final DateType getType() {
        return DateType.NONE;
      }
      
      @Override
      public final Date getDate() {
        Debug.logWarning(Debug.sdk, new UnsupportedOperationException(), "place-holder UTCDisplayDate getDate method should never be called");
        return new Date();
      }
      
      @Override
      public final boolean isAllDay() {
        return false;
      }
    };
    
  }
}
