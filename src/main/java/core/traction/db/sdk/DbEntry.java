/*
 * Wraps a stored JPA entry as an SDK entry and decides which stored version it presents. The
 * factory methods either keep the exact version they are given or move to the latest draft or
 * published version for the request's moderation mode (called "warped to latest"); a warped entry
 * keeps the original's id. A JpaEntrySet looks up the original, latest draft and latest published
 * versions on demand and caches them; each instance keeps one and reloadImpl shares it. Status,
 * dates, authors and draft checks are all derived from that set. References are grouped once by
 * target item, and the same pass yields the comment count and the comment target.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CollectionPageNameIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Heading;
import com.bralatix.sdk.view.ShowAllEntryFormat;

import core.traction.db.DbEngine;
import core.traction.db.DbEntryInfo;
import core.traction.db.DbMeta;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbLabelName;
import core.traction.db.atom.DbPageName;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbTractionId;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.EntryManager;
import core.traction.db.token.DbItemRenderer;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.User_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.EntryItemData;
import core.traction.sdk.ItemCollection;
import core.traction.sdk.LabelData;
import core.traction.sdk.LabelsQueryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tsi.sdk.JournalRequest_;

public final class DbEntry extends AbstractEntry<DbJournalInfo, JpaEntry, JpaItem,
                                                 DbProject, DbUser, DbTractionId,
                                                 DbPageName, DbAtomFactory> {

  /**
   * Holds the requested version together with its original, latest draft and latest published
   * versions. Each related version is fetched from the version manager only on first use and then
   * cached.
   */
  public static final class JpaEntrySet {
    private JpaEntry jpaEntry;
    private JpaEntry jpaOriginalEntry;
    private JpaEntry jpaLatestDraftEntry;
    private JpaEntry jpaLatestPublishedEntry;
    /**
     * The two flags let a null result ("no such version") be cached. Without them, an entry with
     * no draft or no published version would query again on every call.
     */
    private boolean checkedLatestPublished;
    private boolean checkedLatestDraft;

    public JpaEntrySet(JpaEntry jpaEntry) {
      this.jpaEntry = jpaEntry;
    }

    /**
     * Return JpaEntry represented...ie. a specific historic version - with the exact
     * ID that was requested
     * @return entry
     */
    public JpaEntry getEntry() {
      return jpaEntry;
    }

    /**
     * Cached original, draft and published results are kept. Lookups not yet made will run against
     * the new entry.
     */
    public void setEntry(JpaEntry jpaEntry) {
      this.jpaEntry = jpaEntry;
    }

    /**
     * Return JpaEntry designated as the "original"
     * @return original entry
     */
    public JpaEntry getOriginal() {
      // The original is cached through a null test alone. If the version manager returns null, the
      // next call queries again.
      if (jpaOriginalEntry == null) {
        if (jpaEntry.isOriginal()) {
          jpaOriginalEntry = jpaEntry;
        }
        else {
          jpaOriginalEntry = DbEngine.getRepositoryQueryManager().getVersionManager().getOriginal(jpaEntry, JpaEntry.class);
        }
      }
      return jpaOriginalEntry;
    }

    /**
     * Seeds the cache so getOriginal needs no query; newHistoric relies on this.
     */
    public void setOriginal(JpaEntry jpaOriginalEntry) {
      this.jpaOriginalEntry = jpaOriginalEntry;
    }

    public JpaEntry getLatestDraft() {
      if (!checkedLatestDraft) {
        jpaLatestDraftEntry = DbEngine.getRepositoryQueryManager().getVersionManager().getLatestDraft(jpaEntry);
        checkedLatestDraft = true;
      }
      return jpaLatestDraftEntry;
    }

    /**
     * Marks the draft as checked, so a null passed here is taken as "no draft" and no query
     * follows.
     */
    public void setLatestDraft(JpaEntry jpaLatestDraftEntry) {
      this.jpaLatestDraftEntry = jpaLatestDraftEntry;
      this.checkedLatestDraft = true;
    }

    public JpaEntry getLatestPublished() {
      if (!checkedLatestPublished) {
        jpaLatestPublishedEntry = DbEngine.getRepositoryQueryManager().getVersionManager().getLatestPublished(jpaEntry);
        checkedLatestPublished = true;
      }
      return jpaLatestPublishedEntry;
    }

    public void setLatestPublished(JpaEntry jpaLatestPublishedEntry) {
      this.jpaLatestPublishedEntry = jpaLatestPublishedEntry;
      this.checkedLatestPublished = true;
    }

    /**
     * Latest draft in DRAFT mode if there is one, otherwise the latest published, otherwise the original
     * @return latest entry for the mode
     */
    public JpaEntry getLatestInMode(ModerationMode mode) {
      // Works as a fallback chain. In DRAFT mode with a draft it returns the draft. In PUBLISH
      // mode with no published version it returns the original. The draft is never consulted
      // outside DRAFT mode.
      JpaEntry ret = null;
      if (mode == ModerationMode.DRAFT) {
        ret = getLatestDraft();
      }
      if (ret == null) {
        ret = getLatestPublished();
      }
      if (ret == null) {
        ret = getOriginal();
      }
      return ret;
    }

    public JpaEntry getLatestInMode(RequestModerationParameters moderationParams) {
      if (moderationParams.isDraftPreviewMode()) {
        return getLatestInMode(ModerationMode.DRAFT);
      }
      else {
        return getLatestInMode(ModerationMode.PUBLISH);
      }
    }
  }

  /**
   * Item adapter passed to ItemCollection.createInstance by loadItems and exposed through
   * getEntryItemData; it resolves items against the JPA entry this instance presents.
   */
  private final EntryItemData<JpaItem> entryItemData = new EntryItemData<>() {

    @Override
    public final DbEntry getEntry() {
      return DbEntry.this;
    }

    public final int getItemCount() {
      // Counts the items of the version chosen at construction, so a warped entry counts the
      // latest version's items.
      return getJpaEntry().getItems().size();
    }

    public Iterator<JpaItem> getDbItemsAll() {
      return null;
    }

    @Override
    public int getItemId(JpaItem dbItem) {
      return 0;
    }

    public Iterator<JpaItem> getDbItemsForSnippetComputation() {
      return null;
    }

    @Override
    public JpaItem getDbItemByNumber(int number) {
      return null;
    }

    @Override
    public JpaItem getDbItemById(int id) {
      return null;
    }

    @Override
    public String getText(JpaItem dbItem) {
      return "";
    }

    @Override
    public boolean isEmpty(JpaItem dbItem, JournalRequest_ itemJreq) {
      return false;
    }

    @Override
    public JpaItem createPlaceholderTitleDbItem() {
      return null;
    }

    @Override
    public JpaItem createPlaceholderLeadDbItem() {
      return null;
    }

    @Override
    public JpaItem createSyntheticDbItem(String text) {
      return null;
    }

    @Override
    public JpaItem createFeedSummaryDbItem() {
      return null;
    }

    public boolean displayAsUpdate() {
      return false;
    }

    public ItemReferenceSet getItemReferences(int id) {
      return null;
    }

    public List<? extends Reference> getCommentReferences(int id) {
      return List.of();
    }

    public int getItemCommentCount(int id) {
      return 0;
    }

    public Iterable<? extends Entry> getCommentResults(CJournalRequest jrequest, List<? extends Reference> references) {
      return null;
    }

    @Override
    public LabelData createLabelData(AbstractItem<JpaItem> item, JpaItem dbItem) {
      return null;
    }

    @Override
    public boolean includeInEditRendering(JpaItem dbItem) {
      return false;
    }

    public PseudoToken createPseudoToken(JournalRequest_ itemJreq) {
      return null;
    }

    @Override
    public Heading createHeading(JpaItem dbItem, int minimumLevel, int maximumLevel) {
      return null;
    }

    public boolean canSeeUpdates() {
      return false;
    }

    @Override
    public long getApproximateRenderingByteSize(JpaItem dbItem) {
      return 0;
    }

    @Override
    public boolean skipItem(AbstractItem<JpaItem> item, JpaItem dbItem, JournalRequest_ itemJreq) {
      // Skip items without content and without normal labels
      DbItemRenderer itemRenderer = new DbItemRenderer(journalInfo, DbEntry.this, dbItem);
      // An item is skipped only when its content tokens render empty and it has no normal labels.
      // An empty item that carries a normal label is still shown.
      if (itemRenderer.isEmpty(dbItem.getContentTokens())) {
        if (!item.getLabels().getNormal().hasNext()) {
          return true;
        }
      }
      return false;
    }
  };
  /**
   * Null until setThreadSummary is called, as newThreadRoot does. While null, hasThreadActivity is
   * false and getActiveThreadSize logs a warning and returns 0.
   */
  private EntryManager.ThreadSummary threadSummary;

  private final JpaEntrySet jpaEntrySet;
  /**
   * Set to true only by newExact. It makes getEntryType read this version's own type.
   */
  private boolean isExactEntry = false;
  /**
   * Set by callers after construction, separately from the isWarpedToLatest argument of
   * createInstance. The public newLatest leaves it false even though its id comes from the
   * original.
   */
  private boolean isWarpedToLatest_ = false;

  private byte inDraftPreviewMode = 0;
  /**
   * Created on first getReferences call and reused for the life of this instance.
   */
  private DbReferenceSet references = null;
  /**
   * Null until loadItemReferences runs; non-null means the references have been loaded. Keys are
   * target item ids, with negative ids folded into 0.
   */
  private Map<Integer, DbItemReferenceSet> itemReferences;
  /**
   * Resolved lazily by getCommentTarget from commentTargetJpaEntry and commentTargetId, which
   * loadItemReferences fills.
   */
  private Item commentTarget;
  private JpaEntry commentTargetJpaEntry;
  private TractionId commentTargetId;
  private int commentCount = 0;

  /**
   * Presents the given version as it is, not warped. The caller's original is seeded into the set
   * so no original lookup is needed. isExactEntry stays false, so getEntryType returns 0 for it.
   */
  public static final DbEntry newHistoric(DbJournalInfo journalInfo, JpaEntry jpaEntry, JpaEntry jpaOriginalEntry, CJournalRequest jrequest) {
    JpaEntrySet set = new JpaEntrySet(jpaEntry);
    set.setOriginal(jpaOriginalEntry);
    return createInstance(journalInfo, jpaEntry, set, jrequest, false);
  }

  /**
   * If the given entry is the original, it moves to the latest version in the request's mode and
   * is flagged as warped; any other version is kept exactly.
   */
  public static final DbEntry newSingle(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest) {
    if (jpaEntry.isOriginal()) {
      DbEntry ret = newLatest(journalInfo, jpaEntry, jrequest, null, null);
      ret.isWarpedToLatest_ = true;
      return ret;
    }
    else {
      return newExact(journalInfo, jpaEntry, jrequest, null);
    }
  }

  /**
   * Always warps, even when jpaEntry is not the original, and forwards the query result, search
   * result and source reference.
   */
  public static final DbEntry newSingle(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, Map<String, String> dbQueryResult,
                                        SearchResult<?> searchResult, Reference sourceReference) {
    DbEntry ret = newLatest(journalInfo, jpaEntry, jrequest, null, null, dbQueryResult, searchResult, sourceReference);
    ret.isWarpedToLatest_ = true;
    return ret;
  }

  /**
   * Applies the same original-or-exact choice as newSingle to the other entry of a comment
   * reference. The reference type is passed on as commentReferenceType.
   */
  private static final DbEntry newSingleComment(DbJournalInfo journalInfo, DbReference ref, CJournalRequest jrequest) {
    if (ref.otherEntry.isOriginal()) {
      DbEntry ret = newLatest(journalInfo, ref.otherEntry, jrequest, null, ref.getType(), null, null);
      ret.isWarpedToLatest_ = true;
      return ret;
    }
    else {
      return newExact(journalInfo, ref.otherEntry, jrequest, ref.getType());
    }
  }

  /**
   * Builds like newSingle, then attaches the thread summary that getThreadActivity and
   * getActiveThreadSize depend on.
   */
  public static final DbEntry newThreadRoot(DbJournalInfo journalInfo, JpaEntry entry, JournalRequest_ req, EntryManager.ThreadSummary threadSummary) {
    DbEntry dbEntry = newSingle(journalInfo, entry, req);
    dbEntry.setThreadSummary(threadSummary);
    return dbEntry;
  }

  public static final DbEntry newLatest(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, SearchResult<?> searchResult,
                                        Reference sourceReference) {
    return newLatest(journalInfo, jpaEntry, jrequest, null, null, null, searchResult, sourceReference);
  }

  private static final DbEntry newLatest(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, LabelsQueryImpl<DbLabelName> labelsQuery,
                                         ReferenceType commentReferenceType, SearchResult<?> searchResult, Reference sourceReference) {
    return newLatest(journalInfo, jpaEntry, jrequest, labelsQuery, commentReferenceType, null, searchResult, sourceReference);
  }

  /**
   * Shared path of every latest-version factory. Example: original O with a published P1 and a
   * draft D2 gives P1 in PUBLISH mode and D2 in DRAFT mode; in both cases the entry's id stays
   * O's, because createInstance is told it is warped.
   */
  private static final DbEntry newLatest(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, LabelsQueryImpl<DbLabelName> labelsQuery,
                                         ReferenceType commentReferenceType, Map<String, String> dbQueryResult, SearchResult<?> searchResult,
                                         Reference sourceReference) {
    JpaEntrySet set = new JpaEntrySet(jpaEntry);
    // These lookups run against the entry passed in, before setEntry replaces it, so the cached
    // draft and published results belong to that entry.
    JpaEntry latest = set.getLatestInMode(jrequest.isDraftPreviewMode(null, jpaEntry.getTractionId().toTractionId()) ? ModerationMode.DRAFT : ModerationMode.PUBLISH);
    set.setEntry(latest);
    return createInstance(journalInfo, latest, set, jrequest, true, labelsQuery, commentReferenceType, dbQueryResult, searchResult, sourceReference);
  }

  public static final DbEntry newExact(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest) {
    return newExact(journalInfo, jpaEntry, jrequest, null);
  }

  /**
   * No set is passed, so createInstance builds a fresh one. isWarpedToLatest is false, so the id
   * is this version's own id.
   */
  private static final DbEntry newExact(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, ReferenceType commentReferenceType) {
    DbEntry ret = createInstance(journalInfo, jpaEntry, null, jrequest, false, null, commentReferenceType, null, null, null);
    ret.isExactEntry = true;
    return ret;
  }

  /**
   * Latest version in the request's mode, carrying the labels query through to the constructor.
   */
  public static final DbEntry newLabeled(DbJournalInfo journalInfo, JpaEntry jpaEntry, CJournalRequest jrequest, LabelsQueryImpl<DbLabelName> labelsQuery) {
    DbEntry ret = DbEntry.newLatest(journalInfo, jpaEntry, jrequest, labelsQuery, null, null, null);
    ret.isWarpedToLatest_ = true;
    return ret;
  }

  /**
   * A warped entry reports the original's id even though its content comes from a later version;
   * any other entry reports the id of the version it shows.
   */
  private static final DbTractionId tractionIdForVersion(JpaEntry jpaEntry, JpaEntrySet jpaEntrySet, boolean isWarpedToLatest) {
    if (isWarpedToLatest) {
      return jpaEntrySet.getOriginal().getTractionId().toTractionId();
    }
    else {
      return jpaEntry.getTractionId().toTractionId();
    }
  }

  private static final DbTractionId tractionIdForOriginal(JpaEntrySet jpaEntrySet) {
    return jpaEntrySet.getOriginal().getTractionId().toTractionId();
  }

  private static final DbEntry createInstance(DbJournalInfo journalInfo, JpaEntry jpaEntry, JpaEntrySet jpaEntrySet, CJournalRequest jrequest,
                                              boolean isWarpedToLatest) {
    return createInstance(journalInfo, jpaEntry, jpaEntrySet, jrequest, isWarpedToLatest, null, null, null, null, null);
  }

  /**
   * Builds the set if none was given, then derives the presented id, the original's id and both
   * entry infos. originalEntryInfo is null when the version is itself the original.
   */
  private static final DbEntry createInstance(DbJournalInfo journalInfo, JpaEntry jpaEntry, JpaEntrySet jpaEntrySet, CJournalRequest jrequest,
                                              boolean isWarpedToLatest, LabelsQueryImpl<DbLabelName> labelsQuery, ReferenceType commentReferenceType,
                                              Map<String, String> dbQueryResult, SearchResult<?> searchResult, Reference sourceReference) {
    if (jpaEntrySet == null) {
      jpaEntrySet = new JpaEntrySet(jpaEntry);
    }
    DbTractionId tractionId = tractionIdForVersion(jpaEntry, jpaEntrySet, isWarpedToLatest);
    DbEntryInfo entryInfo = new DbEntryInfo(jpaEntry, isWarpedToLatest);

    DbTractionId originalId;
    DbEntryInfo originalEntryInfo;
    if (jpaEntry.isOriginal()) {
      originalId = jpaEntry.getTractionId().toTractionId();
      originalEntryInfo = null;
    }
    else {
      originalId = tractionIdForOriginal(jpaEntrySet);
      // Reads the jpaOriginalEntry field directly. It is filled because tractionIdForOriginal on
      // the line above called getOriginal; reversing the two lines would pass null here.
      originalEntryInfo = new DbEntryInfo(jpaEntrySet.jpaOriginalEntry, false);
    }

    // The request must be a JournalRequest_; any other CJournalRequest fails this cast with a
    // ClassCastException.
    return new DbEntry(journalInfo, tractionId, originalId, entryInfo, originalEntryInfo, (JournalRequest_) jrequest,
                       labelsQuery, commentReferenceType, dbQueryResult, searchResult, sourceReference, jpaEntrySet);
  }

  private DbEntry(DbJournalInfo journalInfo, DbTractionId tractionId, DbTractionId originalId, DbEntryInfo entryInfo,
                  DbEntryInfo originalEntryInfo, JournalRequest_ jreq, LabelsQueryImpl<DbLabelName> labelsQuery,
                  ReferenceType commentReferenceType, Map<String, String> dbQueryResult, SearchResult<?> searchResult,
                  Reference sourceReference, JpaEntrySet jpaEntrySet) {
    super(journalInfo, tractionId, originalId, entryInfo, originalEntryInfo, jreq, labelsQuery, commentReferenceType,
          dbQueryResult, (SearchResult) searchResult, sourceReference);
    this.jpaEntrySet = jpaEntrySet;
  }

  /**
   * Returns the version chosen at construction, which for a warped entry is the latest version
   * rather than the original.
   */
  public final JpaEntry getJpaEntry() {
    return entryInfo.getMsg();
  }

  public final JpaEntry getJpaOriginalEntry() {
    return jpaEntrySet.getOriginal();
  }

  /**
   * An exact entry uses its own version's type, a warped entry uses the original's type, and every
   * other entry (historic, or built by the public newLatest) reports 0.
   */
  public int getEntryType() {
    if (isExactEntry) {
      return getExactEntryType(getJpaEntry());
    }
    else if (isWarpedToLatest_) {
      return getExactEntryType(getJpaOriginalEntry());
    }
    else {
      return 0;
    }
  }

  /**
   * Codes 100, 150 and 151 become -3 when a custom entry type is present and 0 otherwise; every
   * other code is returned unchanged.
   */
  private int getExactEntryType(JpaEntry entry) {
    int type = entry.getEntryType();

    switch (type) {

      case 100:
      case 150:
      case 151:
        type = getCustomEntryType() == null ? 0 : -3;
        break;

      default:
    }

    return type;
  }

  public String getTitleURL(TractionUrlGenerator urlgen) {
    return urlgen.singleEntry(getTractionId());
  }

  /**
   * Authorship always comes from the original version, so later editors never become the author. A
   * name the atom factory does not recognise as valid falls back to the visitor user.
   */
  public User getAuthor() {
    JpaUser jpaUser = getJpaOriginalEntry().getAuthor();
    User_ ret = atoms().getUser(jpaUser.getName());
    if (!ret.isValid()) {
      ret = atoms().getVisitorUser();
    }
    return ret;
  }

  /**
   * A warped entry reports the original's record time, that is, when the entry was created. Any
   * other entry reports the record time of the version it shows.
   */
  public Date getDate() {
    if (!isWarpedToLatest_) {
      return getJpaEntry().getRecordTime();
    }
    else {
      return getJpaOriginalEntry().getRecordTime();
    }
  }

  /**
   * Example: an exact entry for original O when P1 is published fails the first test but differs
   * from the latest, so it returns true. A warped entry showing P1 differs from O, so it also
   * returns true. An original with no later versions falls back to itself in both tests, so it
   * returns false.
   */
  public boolean hasUpdates() {
    // Compare against the latest version in the request's moderation mode
    JpaEntry msg = getJpaEntry();
    return !msg.equals(getJpaOriginalEntry())
           || !msg.equals(jpaEntrySet.getLatestInMode(jreq().isDraftPreviewMode(null, getTractionId())
                                                      ? ModerationMode.DRAFT
                                                      : ModerationMode.PUBLISH));
  }

  /**
   * For a warped entry the latest version is looked up again from the request's mode, not taken
   * from the stored entry. Unknown users fall back to the visitor user, as in getAuthor.
   */
  public User getUpdateAuthor() {
    JpaUser jpaUser;
    if (isWarpedToLatest_) {
      jpaUser = jpaEntrySet.getLatestInMode(jreq().isDraftPreviewMode(null, getTractionId())
                                            ? ModerationMode.DRAFT
                                            : ModerationMode.PUBLISH).getAuthor();
    }
    else {
      jpaUser = getJpaEntry().getAuthor();
    }
    User_ ret = atoms().getUser(jpaUser.getName());
    if (!ret.isValid()) {
      ret = atoms().getVisitorUser();
    }
    return ret;
  }

  /**
   * Always reports the latest version in the request's mode, even for an exact historic entry.
   */
  public Date getDateUpdated() {
    return jpaEntrySet.getLatestInMode(jreq().isDraftPreviewMode(null, getTractionId())
                                       ? ModerationMode.DRAFT
                                       : ModerationMode.PUBLISH).getRecordTime();
  }

  /**
   * Compares the context user with the original's author, using the user's equals.
   */
  public final boolean isMine() {
    if (ctx().getUser().equals(getAuthor())) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * getItemReferences never returns null, so an item with no references yields an empty iterator.
   * Each incoming comment reference becomes an entry through newSingleComment.
   */
  public EntryIterator getItemComments(int id, CJournalRequest jrequest) {
    return new DbCommentReferenceEntryIterator(getItemReferences(id).getCommentReferences(Reference.DIRECTION_INCOMING), jrequest);
  }

  private class DbCommentReferenceEntryIterator extends DbReferenceEntryIterator {
    private DbCommentReferenceEntryIterator(ReferenceIterator iter, CJournalRequest jreq) {
      super(DbEntry.this.journalInfo, iter, jreq);
    }

    @Override
    protected DbEntry getDbEntry(DbReference next) {
      return newSingleComment(DbEntry.this.journalInfo, next, this.jrequest);
    }
  }

  /**
   * Linear scan over the attachments of the version shown.
   */
  public boolean hasAttachment(int attachId) {
    List<JpaAttachment> attachments = getJpaEntry().getAttachments();
    for (JpaAttachment attachment : attachments) {
      if (attachment.getAttachmentId() == attachId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Built with mainJRequest. A reloaded instance starts with no cache and builds its own.
   */
  public ReferenceSet getReferences() {
    if (references == null) {
      references = new DbReferenceSet(this, mainJRequest);
    }
    return references;
  }

  /**
   * The count is filled as a side effect of loadItemReferences, so it must run before commentCount
   * is read.
   */
  public boolean hasComments() {
    loadItemReferences();
    return commentCount > 0;
  }

  public int getCommentCount() {
    loadItemReferences();
    return commentCount;
  }

  /**
   * Asks the reference manager whether this version's object has a comment target that the request
   * can see.
   */
  protected boolean getInitIsComment() {
    return DbEngine.getRepositoryQueryManager().getReferenceManager().hasVisibleCommentTarget(jreq(), getJpaEntry().getObjectId());
  }

  protected final ItemCollection<JpaItem> loadItems(JournalRequest_ itemJreq) {
    return ItemCollection.createInstance(entryItemData, itemJreq);
  }

  protected final EntryItemData<JpaItem> getEntryItemData() {
    return entryItemData;
  }

  /**
   * Returns null when no comment target reference was found.
   */
  public Item getCommentTarget() {
    loadItemReferences();
    if (commentTarget == null && commentTargetId != null) {
      // Render the whole target entry so the target item can be found
      JournalRequest fastjreq = mainJRequest.copy();
      fastjreq.setEntryFormat(new ShowAllEntryFormat());
      DbEntry targetEntry = DbEntry.newSingle(journalInfo, commentTargetJpaEntry, fastjreq);
      this.commentTarget = targetEntry.getItem(commentTargetId);
      if (commentTarget == null) {
        this.commentTarget = targetEntry.getTitleItem();
      }
    }
    return commentTarget;
  }

  public LabelSet getAllLabels() {
    throw new NotQuiteImplementedException();
  }

  public final boolean isTextOnly() {
    // Defaults to false when the property is absent.
    return SimpleProperties.loadBoolean(getProperties(), "isTextOnly", false);
  }

  public final Entry.MetadataDisplayVolume getMetadataDisplayVolume() {
    // An absent property yields -1, which is passed to fromCode like any other code.
    return Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(getProperties(), "hdrvol", -1));
  }

  public final boolean hasThreadActivity() {
    return hasThreadSummary();
  }

  @Override
  public final List<Entry> getThreadActivity() {
    // The thread is explored only when a summary is attached; otherwise the inherited list is
    // returned as it stands.
    fillInThreadActivityIfHasThreadSummary();
    return super.getThreadActivity();
  }

  public final int getActiveThreadSize() {
    if (hasThreadSummary()) {
      return threadSummary.postCount;
    }
    else {
      Debug.logWarning(Debug.rdb, "No thread summary available for this entry: " + getJpaEntry().getIdString());
      return 0;
    }
  }

  private final boolean hasThreadSummary() {
    return threadSummary != null;
  }

  private final void fillInThreadActivityIfHasThreadSummary() {
    if (hasThreadSummary()) {
      exploreThread();
    }
  }

  /**
   * @return all assigned pagenames
   */
  public final PageNameIterator getPageNames() {
    // Collections.sort orders the list returned by getNames in place, using JpaAssignedName's
    // natural order. Each name is then resolved as a historic page name under the request's
    // moderation parameters.
    List<JpaAssignedName> jpaNames = getJpaEntry().getNames();
    Collections.sort(jpaNames);
    List<PageName> pageNames = new ArrayList<>();
    for (JpaAssignedName cur : jpaNames) {
      JpaName name = cur.getName();
      DbPageName pageName = atoms().getHistoricName(name.getName(), name.getNameId(),
                                                                 jreq().getRequestModerationParameters());
      pageNames.add(pageName);
    }
    return new CollectionPageNameIterator(pageNames);
  }

  /**
   * A version is CURRENT only when it equals the latest draft or the latest published version and
   * is not hidden; everything else is HISTORIC. Example: a visible, unlocked, published latest
   * version gives CURRENT|VISIBLE|PUBLISHED|UNLOCKED. When entrySet is null, a fresh set is built
   * and both lookups query the version manager.
   */
  public static final int getStatus(JpaEntry entry, JpaEntrySet entrySet) {
    int ret = 0;
    if (entrySet == null) {
      entrySet = new JpaEntrySet(entry);
    }

    if (entry.equals(entrySet.getLatestDraft())
        || entry.equals(entrySet.getLatestPublished())) {
      if (!entry.isHidden()) {
        ret |= Status.CURRENT.getBitmask();
      }
      else {
        ret |= Status.HISTORIC.getBitmask();
      }
    }
    else {
      ret |= Status.HISTORIC.getBitmask();
    }
    if (entry.isHidden()) {
      ret |= Status.HIDDEN.getBitmask();
    }
    else {
      ret |= Status.VISIBLE.getBitmask();
      if (entry.isPublished()) {
        ret |= Status.PUBLISHED.getBitmask();
      }
      else {
        ret |= Status.DRAFT.getBitmask();
      }
    }
    if (entry.isLocked()) {
      ret |= Status.LOCKED.getBitmask();
    }
    else {
      ret |= Status.UNLOCKED.getBitmask();
    }
    if (entry.isErased()) {
      ret |= Status.ERASED.getBitmask();
    }
    return ret;
  }

  /**
   * Passes the instance's own set, so version lookups cached earlier are reused.
   */
  public int getStatus() {
    return getStatus(getJpaEntry(), jpaEntrySet);
  }

  private boolean hasStatus(Status status) {
    int mask = getStatus();
    return (mask & status.getBitmask()) != 0;
  }

  /**
   * A hidden version counts as neither draft nor published.
   */
  public boolean isDraft() {
    return !getJpaEntry().isPublished() && !isHidden();
  }

  public boolean isPublished() {
    return getJpaEntry().isPublished() && !isHidden();
  }

  public boolean isHidden() {
    return getJpaEntry().isHidden();
  }

  public boolean isVisible() {
    return !isHidden();
  }

  public boolean isLocked() {
    // Goes through the full status mask, which also runs the latest draft and published lookups.
    return hasStatus(Status.LOCKED);
  }

  public boolean wasErased() {
    return getJpaEntry().isErased();
  }

  public boolean hasPublished() {
    return jpaEntrySet.getLatestPublished() != null;
  }

  public boolean hasDraft() {
    // The permission check runs first, so a user who may not read drafts triggers no draft lookup.
    if (!ctx().getSecurityManager().checkReadDraftQ(getTractionId())) {
      return false;
    }
    return jpaEntrySet.getLatestDraft() != null;
  }

  /**
   * Whether this entry is the latest published version.
   *
   * @return true if this is the latest published version
   */
  public boolean isCurrentPublished() {
    // A warped entry built in PUBLISH mode with a published version is current published, because
    // its shown version is that latest.
    return getJpaEntry().equals(jpaEntrySet.getLatestPublished());
  }

  /**
   * Whether this entry is the latest draft version.
   *
   * @return true if this is the latest draft version
   */
  public boolean isCurrentDraft() {
    return getJpaEntry().equals(jpaEntrySet.getLatestDraft());
  }

  public final boolean isExact() {
    return isExactEntry;
  }

  public final boolean isWarpedToLatest() {
    return isWarpedToLatest_;
  }

  /**
   * Returns null both when drafts may not be read and when no draft exists.
   */
  public final TractionId getCurrentDraftId() {
    if (!ctx().getSecurityManager().checkReadDraftQ(getTractionId())) {
      return null;
    }
    JpaEntry draft = jpaEntrySet.getLatestDraft();
    if (draft == null) {
      return null;
    }
    return draft.getTractionId().toTractionId();
  }

  public final TractionId getCurrentPublishedId() {
    JpaEntry pub = jpaEntrySet.getLatestPublished();
    if (pub == null) {
      return null;
    }
    return pub.getTractionId().toTractionId();
  }

  /**
   * Unknown ids get an empty set that is stored, so callers always receive a non-null set and
   * later calls return that same set.
   */
  final DbItemReferenceSet getItemReferences(int id) {
    loadItemReferences();
    DbItemReferenceSet ret = itemReferences.get(id);
    if (ret == null) {
      ret = new DbItemReferenceSet();
      itemReferences.put(id, ret);
    }
    return ret;
  }

  /**
   * Runs at most once per instance. The first pass groups every reference by target item id,
   * treating negative ids as 0 (the entry itself). The second pass records comment references in
   * those same sets and finds the comment target and count.
   */
  private final void loadItemReferences() {
    if (itemReferences != null) {
      // Already called
      return;
    }
    itemReferences = new HashMap<>();

    ReferenceSet references = getReferences();
    ReferenceIterator refiter = references.getAllReferences(Reference.DIRECTION_BOTH);
    refiter.forEachRemaining(ref -> {
      TractionId target = ref.getTargetId();
      int itemId = target.getId();
      if (itemId < 0) {
        itemId = 0;
      }
      DbItemReferenceSet itemRefSet = itemReferences.get(itemId);
      if (itemRefSet == null) {
        itemRefSet = new DbItemReferenceSet();
        itemReferences.put(itemId, itemRefSet);
      }
      itemRefSet.add(ref);
    });

    ReferenceIterator commentiter = references.getCommentReferences(Reference.DIRECTION_BOTH);
    commentiter.forEachRemaining(ref -> {
      TractionId target = ref.getTargetId();
      int itemId = target.getId();
      if (itemId < 0) {
        itemId = 0;
      }
      // Looks up the set built by the first pass for this item id.
      DbItemReferenceSet itemRefSet = itemReferences.get(itemId);

      itemRefSet.addComment(ref);

      // Direction values other than the two tested here neither set a target nor add to the count.
      if (ref.getDirection() == 2) {
        // Only the first comment target is kept
        if (commentTargetId == null) {
          // The cast gives access to the reference's traction id and other entry, which
          // getCommentTarget later resolves.
          DbReference dbref = (DbReference) ref;
          commentTargetId = dbref.getTractionId();
          commentTargetJpaEntry = dbref.otherEntry;
        }
      }
      else if (ref.getDirection() == 1) {
        // comments on this item
        commentCount++;
      }
    });
  }

  public final EntryManager.ThreadSummary getThreadSummary() {
    return threadSummary;
  }

  public final void setThreadSummary(EntryManager.ThreadSummary threadSummary) {
    this.threadSummary = threadSummary;
  }

  /**
   * entryInfo always holds the DbEntryInfo that createInstance or reloadImpl passed to the
   * constructor.
   */
  public final DbEntryInfo dbEntryInfo() {
    return (DbEntryInfo) entryInfo;
  }

  public final DbEntryInfo originalDbEntryInfo() {
    return (DbEntryInfo) this.originalEntryInfo;
  }

  @Override
  protected final DbMeta meta() {
    return journalInfo.meta();
  }

  @Override
  protected final DbAtomFactory atoms() {
    return journalInfo.atoms();
  }

  @Override
  protected final DbEntry reloadImpl(JournalRequest_ newJreq) {
    // Only constructor state carries over: the JpaEntrySet and its cached lookups are shared. The
    // new instance starts with isExactEntry and isWarpedToLatest_ false, no thread summary, and
    // empty reference caches.
    return new DbEntry(journalInfo, tractionId, originalId, dbEntryInfo(), originalDbEntryInfo(), newJreq, (LabelsQueryImpl<DbLabelName>) labelsQuery,
                       commentReferenceType, dbQueryResult, searchResult, sourceReference, jpaEntrySet);
  }

  @Override
  protected final DbEntry reloadExactImpl(JournalRequest_ newJreq) {
    throw new NotQuiteImplementedException();
  }

  protected final boolean wasSelfPublished() {
    throw new NotQuiteImplementedException();
  }

  protected final Icon loadFirstEmbeddedImage() {
    throw new NotQuiteImplementedException();
  }

  public final ReclassificationSummary getReclassificationSummary() {
    throw new NotQuiteImplementedException();
  }

  /**
   * Package-level access to the journal info, which is otherwise protected.
   */
  final DbJournalInfo getJournalInfo() {
    return journalInfo;
  }
}
