/*
 * Wraps a raw journal entry record as an SDK entry. The static factories pick a normal or preview
 * id and build instances through createInstance, which for raw record type 3 also loads the
 * corrected original. Instance methods then compute and cache, on first use, the references,
 * comment counts, a per-item comment map, per-item reference sets and label instances.
 * createItemList builds the shown items from an update, erased or normal layout, reshapes them for
 * feed or snippet volume and appends a pseudo-token item. An inner builder filters comment
 * references into thread members and drops redundant type-32 references, while nested item classes
 * specialise content, labels and comments.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.CollectionPageNameIterator;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.EmbeddedImageIcon;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.LabelInstancesLabelSet;
import core.traction.sdk.LabeledEntryRequest;
import core.traction.sdk.iter.ReferenceTargetIdIterable;
import core.traction.sdk.iter.SimpleLabelInstanceIterable;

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
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.atom.TsiDbUser;
import tsi.entry;
import tsi.item;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.TsiDbMeta;
import tsi.journal.dbdriver;
import tsi.pagenamehistory;
import tsi.pump.Inflator;
import tsi.pump.RecatSummary;
import tsi.render.ItemToken;
import tsi.render.tokenConfigured;
import tsi.render.tokenImg;
import tsi.syntheticitem;
import tsi.tsiDb;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

public class Entry_ extends AbstractEntry<TsiDbJournalInfo, entry, Entry_.Item_, TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory>
{
  /**
   * Delegates with findOriginalFirst set to true, so an id that is itself a later version is first
   * mapped to its original before the history is read.
   */
  public static final List<Long> getCompleteEntryHistory(long fqid)
  {
    return getCompleteEntryHistory(fqid, true);
  }

  public static final List<Long> getCompleteEntryHistory(long fqid, boolean findOriginalFirst)
  {
    // An out-of-range id never propagates: it is logged as a warning and an empty list is
    // returned, so callers must treat an empty history as "unknown" as well as "none".
    try {
      if (findOriginalFirst)
        fqid = tsiDb.Meta.findOriginal(fqid);
      // The history is looked up by the project id and record id that are split out of the
      // (possibly replaced) fqid, in the current journal's meta store.
      return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta().getHistoryIds(entry.projid(fqid), entry.recid(fqid));
    }
    catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.sdk, e, "Complete entry history failed");
      return new ArrayList<Long>(0);
    }
  }

  /**
   * Every raw entry loaded through this helper gets initForSdk with the same request before it is
   * returned, so the SDK wrappers below can rely on that initialisation.
   */
  public static final entry getEntry(long fqmessid, int readflags, JournalRequest_ jreq) throws EntryOutOfRangeException
  {
    entry msg = tsi.entry.getEntry(fqmessid, readflags, jreq);
    msg.initForSdk(jreq);
    return msg;
  }

  /**
   * The context's driver is cast directly, so a context whose driver is not a dbdriver fails here
   * with a ClassCastException.
   */
  public static final dbdriver journalFd(Context_ ctx)
  {return ((dbdriver)(ctx.getDriver()));}

  /**
   * Returns null when no labels were given, which leaves the entry without a label request; with
   * labels but no add/remove request the label status passed on is 0.
   */
  private static final LabeledEntryRequest getLabeledEntryRequest(Set<TsiDbLabelName> labels, TsiDbLabelsChangedRequest addRem)
  {
    if (labels == null)
      return null;
    return new LabeledEntryRequest(labels.toArray(new LabelName[labels.size()]), (addRem == null ? 0 : addRem.getLabelStatus()));
  }

  /**
   * Any negative fqmessid means "use the message's own fqid"; for example -1 resolves to
   * msg.getFqid(), while 42 is used as given.
   */
  public static final TsiDbTractionId getEntryId(TsiDbJournalInfo journalInfo, long fqmessid, entry msg)
  {
    return journalInfo.atoms().getEntryId(fqmessid >= 0 ? fqmessid : msg.getFqid());
  }

  /**
   * Same negative-means-own-fqid rule as getEntryId, but the preview id also carries the preview
   * info taken from the message's own id.
   */
  public static final TsiDbTractionId getPreviewEntryId(TsiDbJournalInfo journalInfo, long fqmessid, entry msg)
  {
    return journalInfo.atoms().getPreviewEntryId(fqmessid >= 0 ? fqmessid : msg.getFqid(), msg.getTractionId().getPreviewInfo());
  }

  public static final Entry_ forNormal(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest)
  {
    // Each non-preview factory rejects preview messages up front, so a preview can only become an
    // Entry_ through forPreview or a direct createInstance call.
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest);
  }

  public static final Entry_ forPreview(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest)
  {
    // The mirror check of the other factories: only preview messages are accepted here, and the
    // preview id is built from the message's preview info.
    if (!msg.isPreview())
      throw new IllegalArgumentException(msg + " is not a preview entry.");
    return createInstance(journalInfo, getPreviewEntryId(journalInfo, fqmessid, msg), msg, jrequest);
  }

  public static final Entry_ forReference(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest, Reference reference)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    // Only the source reference slot of the ten-argument factory is filled; labels, comment type,
    // database result and search result stay null.
    return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, null, null, null, null, null, reference);
  }

  public static final Entry_ forComment(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest, ReferenceType commentReferenceType)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    // Fills only the comment reference type slot; this is how Item_.getComments builds each
    // comment entry it returns.
    return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, null, null, commentReferenceType, null, null, null);
  }

  public static final Entry_ forLabels(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest, Set<TsiDbLabelName> labels)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    // Fills only the labels slot; with addrem null, getLabeledEntryRequest builds the label
    // request with status 0 and fillInAllLabels builds no status column.
    return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, labels, null, null, null, null, null);
  }

  public static final Entry_ forLabelsAddedRemoved(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest, TsiDbLabelsChangedEntryResult result)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    // The label names and the add/remove request both come from the result, so the resulting entry
    // gets a status column in fillInAllLabels and in each item's label data.
    TsiDbLabelsChangedRequest addrem = result.getLabelsChangedRequest();
    // Uses id() rather than getEntryId(): only exactly -1 is replaced by the message's own fqid
    // here, while other negative values are passed through unchanged.
    Entry_ ret = createInstance(journalInfo, id(journalInfo, fqmessid, msg), msg, jrequest, addrem.getLabelNames(), addrem, null, null, null, null);
    int sortOrder = jrequest.getSortOrder();
    // For request sort orders 22 and 21 only, the sort date is overwritten with the one carried by
    // the result; for every other sort order the entry keeps its own sort date.
    if (sortOrder == 22 || sortOrder == 21) {
        ret.setSortDate(result.getSortDate());   // hack!
    }
    return ret;
  }

  public static final Entry_ forDatabaseResult(TsiDbJournalInfo journalInfo, long fqid, entry msg, CJournalRequest jrequest, Map<String, String> dbQueryResult)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    return createInstance(journalInfo, getEntryId(journalInfo, fqid, msg), msg, jrequest, null, null, null, dbQueryResult, null, null);
  }

  public static final Entry_ forSearchResult(TsiDbJournalInfo journalInfo, long fqid, entry msg, CJournalRequest jrequest, SearchResult<?> searchResult)
  {
    if (msg.isPreview())
      throw new IllegalArgumentException(msg + " is a preview entry.");
    return createInstance(journalInfo, getEntryId(journalInfo, fqid, msg), msg, jrequest, null, null, null, null, searchResult, null);
  }

  /**
   * Unlike getEntryId, only the value -1 selects the message's fqid; for example -2 would be
   * looked up as an entry id as given.
   */
  private static final TsiDbTractionId id(TsiDbJournalInfo journalInfo, long fqmessid, entry msg)
  {
    if (fqmessid == -1)
      return journalInfo.atoms().getEntryId(msg.getFqid());
    return journalInfo.atoms().getEntryId(fqmessid);
  }

  /**
   * Non-null only for entries built by forLabelsAddedRemoved; it decides whether label statuses
   * are collected in fillInAllLabels and Item_.getInitLabelData.
   */
  private final TsiDbLabelsChangedRequest addRem;
  /**
   * True only on the raw record type 3 path and only when the security check for reading history
   * passed; it gates hasUpdates and the extra link item of update entries.
   */
  private final boolean canSeeUpdates;
  /**
   * Built on first use by fillInReferences and then reused for the life of this instance.
   */
  private ReferenceSet_ references_;
  /**
   * Maps item id to that item's references; stays null until loadAllItemReferences runs, and item
   * id 0 also collects references with no associated item.
   */
  private Map<Integer, ItemReferenceSet_> itemReferences_;
  /**
   * Set as a side effect of fillInCommentTarget and only read back through getCommentTarget when
   * isComment() is true.
   */
  private Item commentTargetItem;

  public static Entry_ createInstance(TsiDbJournalInfo journalInfo, TsiDbTractionId tractionId, entry msg, CJournalRequest jrequest)
  {
    return createInstance(journalInfo, tractionId, msg, jrequest, null, null, null, null, null, null);
  }

  public static Entry_ createInstance(TsiDbJournalInfo journalInfo,
                                      TsiDbTractionId tractionId,
                                      entry msg,
                                      CJournalRequest jrequest,
                                      Set<TsiDbLabelName> labels,
                                      TsiDbLabelsChangedRequest addrem,
                                      ReferenceType commentReferenceType,
                                      Map<String, String> dbQueryResult,
                                      SearchResult<?> searchResult,
                                      Reference sourceReference)
  {
    // The request must be a JournalRequest_; any other CJournalRequest implementation fails here
    // with a ClassCastException.
    JournalRequest_ jreq = (JournalRequest_)jrequest;
    TsiDbEntryInfo entryInfo = msg.createEntryInfo();
    TsiDbTractionId originalId;
    TsiDbEntryInfo originalEntryInfo;
    boolean canSeeUpdates;
    // Raw record type 3 is the path the code's own comment ties to corrections: the history
    // permission is checked on this id, the corrected entry is read with flags 8, and its id and
    // entry info become the original.
    if (msg.getRequest() == 3) {
      // need to get the corrections and find the original!
      canSeeUpdates = jreq.ctx.getSecurityManager().checkReadHistoryQ(tractionId);
      entry origMsg = msg.getCorrectedEntry(8, jreq);
      originalId = journalInfo.atoms().getEntryId(origMsg.getFqid());
      originalEntryInfo = origMsg.createEntryInfo();
    }
    else {
      // Invariant relied on by getAuthor, getDate, hasUpdates and getTitleURL: originalEntryInfo
      // is non-null only on the type 3 path, and here originalId equals this entry's own id.
      originalId = tractionId;  // that's the original!
      originalEntryInfo = null;
      canSeeUpdates = false;
    }

    return new Entry_(journalInfo,
                      tractionId,
                      originalId,
                      entryInfo,
                      originalEntryInfo,
                      jreq,
                      getLabeledEntryRequest(labels, addrem),
                      commentReferenceType,
                      dbQueryResult,
                      searchResult,
                      sourceReference,
                      addrem,
                      canSeeUpdates);
  }

  /**
   * Private so that instances come only from createInstance or reloadImpl; the first eleven
   * arguments go to the base class and only addRem and canSeeUpdates are kept here.
   */
  private Entry_(TsiDbJournalInfo journalInfo,
                 TsiDbTractionId tractionId,
                 TsiDbTractionId originalId,
                 TsiDbEntryInfo entryInfo,
                 TsiDbEntryInfo originalEntryInfo,
                 JournalRequest_ jreq,
                 LabeledEntryRequest labelRequest,
                 ReferenceType commentReferenceType,
                 Map<String, String> dbQueryResult,
                 SearchResult<?> searchResult,
                 Reference sourceReference,
                 TsiDbLabelsChangedRequest addRem,
                 boolean canSeeUpdates)
  {
    super(journalInfo,
          tractionId,
          originalId,
          entryInfo,
          originalEntryInfo,
          jreq,
          labelRequest,
          commentReferenceType,
          dbQueryResult,
          searchResult,
          sourceReference);
    this.addRem = addRem;
    this.canSeeUpdates = canSeeUpdates;
  }

  public final entry getMsg()
  {return entryInfo.getMsg();}

  @Override
  public final int getEntryType()
  { return getMsg().getEntryType(); }

  @Override
  public final boolean wasErased()
  { return getMsg().isExcised(); }

  @Override
  public final boolean isTextOnly()
  { return getMsg().getEntryProperties().isTextOnly; }

  @Override
  public final Entry.MetadataDisplayVolume getMetadataDisplayVolume()
  { return getMsg().getEntryProperties().headerVolume; }

  @Override
  public final String getTitleURL(TractionUrlGenerator urlgen) {
    // A null generator is replaced by the context's own URL generator, so callers may pass null
    // for the default links.
    if (urlgen == null)
      urlgen = ctx().getUrl().getUrlGenerator();
    // When corrections are applied the title links to the single-entry view of the original (or of
    // this id when there is none); otherwise it links to this exact version.
    if (getMsg().isCorrectionsApplied()) {
      if (originalEntryInfo != null)
        return urlgen.singleEntry(originalId);
      return urlgen.singleEntry(tractionId);
    }
    return urlgen.exactEntry(tractionId);
  }

  @Override
  public final User getAuthor() {
    // When an original exists the original's user is reported, so an updated entry still shows who
    // first wrote it rather than who updated it.
    if (originalEntryInfo == null)
      return atoms().getUser(getMsg().getUserId());
    return atoms().getUser(originalEntryInfo.getMsg().getUserId());
  }

  @Override
  public final boolean isMine() {
    try {
      // Re-reads the entry by fqid with read flags 8 instead of using getMsg(), then compares its
      // user id with the current user; a failed load is logged and treated as not mine.
      return getEntry(tractionId.getFqid(), 8, jreq()).getUserId() == ctx().user().getId();
    }
    catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.sdk, e, "Unable to load entry " + tractionId + "?");
      return false;
    }
  }

  @Override
  public final Date getDate()
  {
    entry msg = getMsg();
    // The original's date is used only when all three hold: an original exists, corrections are
    // applied and the entry type is not 1; otherwise the loaded message's own date is returned.
    if (originalEntryInfo != null && msg.isCorrectionsApplied() && this.getEntryType() != 1)
      return originalEntryInfo.getMsg().getMsgDate();
    return msg.getMsgDate();
  }

  @Override
  public final boolean hasUpdates()
  {
    // True only when both an original was found and the reader passed the history check in
    // createInstance; either alone gives false.
    if (canSeeUpdates && originalEntryInfo != null) {
      return true;
    }
    return false;
  }

  @Override
  public final User getUpdateAuthor() {
    // With visible updates the loaded (updating) message's user is reported; otherwise this falls
    // back to getAuthor, which may be the original's user.
    if (hasUpdates())
      return atoms().getUser(getMsg().getUserId());
    return getAuthor();
  }

  @Override
  public final Date getDateUpdated() {
    // Looks up the latest version within the request's moderation parameters; -1 means none was
    // found, and the loaded message's own date is used instead.
    long latestfqid = meta().getLatestInMode(tractionId.getFqid(), jreq().getRequestModerationParameters());
    if (latestfqid == -1)
      return getMsg().getMsgDate();
    return tsiDb.Meta.getEntryDate(latestfqid);
  }

  protected final void exploreThread()
  { fillInThreadActivity(); }

  public final ReferenceSet getReferences()
  {
    // References are created once and shared; later calls return the same set even if the request
    // has since changed.
    fillInReferences();
    return references_;
  }

  private final void fillInReferences()
  {
    if (references_ != null)
      return;

    int baseflags = 0;
    // Flag 0x10000 is set unless corrections are applied to a non-type-1 entry; for example an
    // exact version, or any type 1 entry, gets it.
    if (!getMsg().isCorrectionsApplied() || getEntryType() == 1)
      baseflags |= 0x10000;

    references_ = new ReferenceSet_(journalInfo, this, mainJRequest, baseflags);
  }

  public final boolean hasComments()
  {
    fillInCommentCount();
    // allItemsCommentCount counts filtered incoming comment references across the whole entry, so
    // this is true if any item has a comment.
    return allItemsCommentCount > 0;
  }

  public final LabelSet getAllLabels()
  {
    fillInAllLabels();
    // A new label set is wrapped around the cached label instances on each call; the instances
    // themselves are computed once.
    return LabelInstancesLabelSet.createInstance(this, allLabels);
  }

  private final void fillInAllLabels()
  {
    if (allLabels != null)
      return;

    // A LinkedHashSet keeps the first-seen order of label ids across items and drops repeats;
    // items gets one element per new id, pointing at the item that first carried it.
    Set<Long> ids = new LinkedHashSet<Long>();
    List<Item_> items = new ArrayList<Item_>();
    List<Integer> statuses;
    // A status list is kept only when there is an add/remove request, and it then stays parallel
    // to ids and items.
    if (addRem == null)
      statuses = null;
    else
      statuses = new ArrayList<Integer>();

    entry msg = getMsg();
    int sz = msg.getNumItems();
    // Items are visited in raw position order, so the number given to each Item_ is its raw
    // position; missing or unlabelled items are skipped but still use up their number.
    for (int num=0; num < sz; num++) {
      try {
        item dbItem = msg.getItemAt(num);
        if (dbItem == null)
          continue;
        if (!dbItem.hasLabels())
          continue;
        Item_ sdkItem = new Item_(dbItem, num);
        if (statuses == null) {
          // no label change request, so no status column
          for (Long catId : sdkItem.getLabelInstanceNameIds()) {
            // Example: item A with labels 5 and 7 and item B with 7 and 9 give ids [5, 7, 9] and
            // items [A, A, B], since the second 7 is a duplicate.
            if (ids.add(catId)) { // it wasn't a dup...
              // remember them
              items.add(sdkItem);
            }
          }
        }
        else {
          Iterator<Integer> stati = sdkItem.getLabelInstanceStatuses().iterator();
          for (Long catId : sdkItem.getLabelInstanceNameIds()) {
            Integer status = stati.next();
            if (ids.add(catId)) { // it wasn't a dup...
              // remember them
              items.add(sdkItem);
              // The status iterator is advanced for every id, duplicates included, so the
              // following statuses stay aligned with their ids.
              statuses.add(status);
            }
          }
        }
      }
      catch (Exception e) {
        // paranoia
        Debug.logWarning(Debug.sdk, e, "Unable to load all labels for entry " + this);
      }
    }

    Iterable<Integer> statusIterable;
    // Without a status column every label gets status 0 from an endless iterable, so it never runs
    // out whatever the number of ids.
    if (statuses == null)
      statusIterable = CollectionsUtil.infiniteSingleValueIterable(0);
    else
      statusIterable = statuses;

    // Label names are resolved from the ids through the atom factory as the iterable is walked,
    // not up front.
    allLabels = new SimpleLabelInstanceIterable(items,
                                                CollectionsUtil.convertingIterable(ids, atoms()::getLabelName),
                                                statusIterable);

  }

  protected final boolean getInitIsComment()
  { return fillInCommentTarget(); }

  private final boolean fillInCommentTarget() {
    // Only the first outgoing comment reference is used as the comment target; any further ones
    // are ignored here.
    ReferenceIterator ri = getOutgoingCommentReferences();
    if (!ri.hasNext()) {
      commentTargetItem = null;
      return false;
    }

    TractionId commentId = ri.nextReference().getTractionId();
    // The target id is reduced to its entry (item dropped) and its original before comparing, so a
    // comment pointing at any item or version of this same entry is rejected.
    if (commentId.removeItem().getOriginal().equals(tractionId)) {
      Debug.logWarning("The entry " + tractionId + " is a comment on itself (target = " + commentId + ").");
      commentTargetItem = null;
      return false;
    }

    try {
      // The target entry is read with the main request; its item named by the target id is used,
      // or its title item when that item is not found.
      Entry e = ctx().getJournal().getEntry(commentId, mainJRequest);
      commentTargetItem = e.getItem(commentId);
      if (commentTargetItem == null)
        commentTargetItem = e.getTitleItem();
      return true;
    }
    catch (AuthenticationException | DraftNotVisibleException e) {
      Debug.logWarning(Debug.sdk, e, "Unable to load comment target ID entry " + commentId + " even though the reference was visible.");
      commentTargetItem = null;
      return false;
    }
    catch (JournalException e) {
      throw new TractionRuntimeException(e);
    }
  }

  public final Item getCommentTarget()
  {
    // Returns null for non-comments even if commentTargetItem holds a value.
    return isComment() ? commentTargetItem : null;
  }

  // ---------------------------------------------------------------

  /**
   * Returns the bitmask used to get applicable incoming AND outgoing replies.
   */
  private final int getCommentsBitmask(UserDataInterpreter userData)
  {
    int mask = userData.getCommentReferenceTypeBitmask();
    // Bit 0x80 is forced on, so that reference type is always included whatever the user's own
    // mask holds.
    mask |= 0x80; // TO DO: respect this filter?!
    return mask;
  }

  /**
   * Direction 1 is the value used for incoming comment references throughout this class.
   */
  private final ReferenceIterator getIncomingCommentReferences()
  { return getCommentReferencesImpl(1); }

  /**
   * Direction 2 is the value used for outgoing comment references, and is what fillInCommentTarget
   * and the type-32 removal routines read.
   */
  private final ReferenceIterator getOutgoingCommentReferences()
  { return getCommentReferencesImpl(2); }

  private final ReferenceIterator getCommentReferencesImpl(int direction)
  {
    UserDataInterpreter userData = ctx().user().getUserDataInterpreter();
    int mask = getCommentsBitmask(userData);
    ReferenceIterator ri = getReferences().getReferences(mask, direction);

    // The raw references selected by mask and direction are filtered by the builder using the
    // user's allowed custom reference type names.
    CustomCommentReferenceIteratorBuilder builder = new CustomCommentReferenceIteratorBuilder(ri, userData.getCommentCustomReferenceTypes());
    return builder.build();
  }

  /**
   * This returns true if we need to filter the references in any way (e.g., emails, custom types only).
   * Otherwise, false.
   */
  private final boolean needsSpecialCommentReferenceHandling(int mask)
  {
    if ((mask & 0x20) == 0 && (mask & 1) == 0)
      return false;
    return true;
  }

  //----------------------------------------------------------------------

  public final PageNameIterator getPageNames()
  {
    entry msg = getMsg();
    // When corrections are applied the page names come from the version actually loaded, not from
    // this entry's own id.
    TractionId versionId = getLoadedVersionId();
    int whichtable = 0;
    // Page name table 0 is read in draft preview mode for the loaded version, table 2 otherwise.
    if (!mainJRequest.isDraftPreviewMode(null, versionId))
      whichtable = 2;

    List<PageName> pagenames;
    try {
      List<pagenamehistory> al = tsiDb.Meta.pn.getPageNames(versionId.getFqid(), whichtable, msg.isCorrectionsApplied());
      pagenames = Journal_.pagenamehistory2pagename(journalInfo, al, jreq(), false, false, false);
      Collections.sort(pagenames);
    }
    catch (Exception e) {
        Debug.logError(e, "Failed to load page names for entry " + tractionId + " (using version " + versionId + ")");
        pagenames = Collections.emptyList();
    }

    return new CollectionPageNameIterator(pagenames);
  }

  private final TractionId getLoadedVersionId()
  {
    entry msg = getMsg();
    // With corrections applied the loaded message carries its own fqid, which can differ from this
    // entry's id; that fqid is what the version id is built from.
    if (msg.isCorrectionsApplied())
      return atoms().getEntryId(msg.getFqid());
    return tractionId;
  }

  private final long getLoadedVersionFqid()
  {
    // Same choice as getLoadedVersionId but returns the raw fqid without building an id.
    entry msg = getMsg();
    if (msg.isCorrectionsApplied())
      return msg.getFqid();
    return tractionId.getFqid();
  }

  public final int getCommentCount()
  {
      // comment counting is suppressed while Debug.comments is enabled
      if (Debug.comments.enabled())
          return 0;
      fillInCommentCount();
      return allItemsCommentCount;
  }

  private final void fillInCommentCount()
  {
    // -1 is the "not yet counted" marker; zero is a valid cached count and is not recomputed.
    if (allItemsCommentCount != -1)
      return;
    // The count is the size of the filtered incoming comment iterator, so type-32 duplicates and
    // disallowed custom types are not counted.
    allItemsCommentCount = getIncomingCommentReferences().size();
  }

  private final void fillInCommentMap()
  {
    // The map is assigned before it is filled, so the nested fillInCommentMap call inside
    // getCommentReferencesForItem returns at once instead of recursing.
    if (itemId2CommentReferences != null)
      return;
    itemId2CommentReferences = new HashMap<Integer, List<Reference>>();
    ReferenceIterator iter = getIncomingCommentReferences();
    while (iter.hasNext()) {
      Reference_ cur = (Reference_)iter.nextReference();
      int itemid = cur.assocItemId();
      // References not tied to an item (id -1) are filed under item 0, the title item.
      if (itemid == -1)
        itemid = 0;

      getCommentReferencesForItem(itemid).add(cur);
    }
  }

  private final List<Reference> getCommentReferencesForItem(int itemId)
  {
    fillInCommentMap();
    // Creates the list for an item on first use, which lets the filling loop append without
    // checking.
    return itemId2CommentReferences.computeIfAbsent(itemId, (k) -> new ArrayList<Reference>());
  }

  private final List<Reference> getItemCommentList(int itemId)
  {
    fillInCommentMap();
    // Unlike getCommentReferencesForItem this never creates a list, so items without comments give
    // null.
    return itemId2CommentReferences.get(itemId);
  }

  protected final Reference[] comments_from_map(int itemId)
  {
    // Null rather than an empty array when the item has no comments; Item_.getComments checks for
    // both.
    Reference[] ret = null;
    List<Reference> list = getItemCommentList(itemId);
    if (list != null)
      ret = list.toArray(new Reference[list.size()]);
    return ret;
  }

  protected final int getItemCommentCount(int itemId)
  {
    List<Reference> list = getItemCommentList(itemId);
    // Items absent from the map report 0 comments.
    return list != null ? list.size() : 0;
  }

  private final void loadAllItemReferences()
  {
    // Loaded once per instance; items without references get their empty set later from
    // getOrLoadItemReferences.
    if (itemReferences_ != null)
      return;

    itemReferences_ = new HashMap<Integer, ItemReferenceSet_>();
    // Reads every reference of the entry with argument 3 and groups them by associated item,
    // filing -1 under item 0 as fillInCommentMap does.
    ReferenceIterator iter = getReferences().getAllReferences(3);
    while (iter.hasNext()) {
      Reference_ cur = (Reference_)iter.nextReference();
      int itemId = cur.assocItemId();
      if (itemId == -1)
        itemId = 0;

      ItemReferenceSet_ set = getOrCreateItemReferences(itemId);
      set.addReference(cur);
    }
  }

  private final ItemReferenceSet_ getItemReferences(Integer itemId)
  { return itemReferences_ == null ? null : itemReferences_.get(itemId); }

  private final ItemReferenceSet_ getOrCreateItemReferences(Integer itemId)
  {
    // Must only be called once itemReferences_ exists; before loadAllItemReferences it would fail
    // on the null map.
    ItemReferenceSet_ ret = getItemReferences(itemId);
    if (ret == null) {
      ret = new ItemReferenceSet_();
      itemReferences_.put(itemId, ret);
    }
    return ret;
  }

  private final ItemReferenceSet_ getOrLoadItemReferences(Integer itemId)
  {
    ItemReferenceSet_ ret = getItemReferences(itemId);
    // A miss loads everything once, then stores an empty set for an item with no references, so
    // later calls for it skip the load.
    if (ret == null) {
      loadAllItemReferences();
      ret = getOrCreateItemReferences(itemId);
    }

    return ret;
  }

  private final Item_ createOrdinaryItem(item i, int num)
  {return new Item_(i, num);}

  private final UpdateItem_ createUpdateItem(item i)
  {return new UpdateItem_(i);}

  private final SyntheticItem_ createSyntheticUpdateLinkItem(int itemNumber)
  {
    // The synthetic item's text is the HTML printed by writeSyntheticUpdateLinkItemHtml, captured
    // into a string when the item is created.
    return createSyntheticItem(new syntheticitem(StringWriteUtil.getPrintedString(this::writeSyntheticUpdateLinkItemHtml)), itemNumber);
  }

  private final SyntheticItem_ createSyntheticItem(item i, int num)
  {return new SyntheticItem_(i, num);}

  private final ExcisedItem_ createExcisedItem(item i)
  {return new ExcisedItem_(i);}

  private final void writeSyntheticUpdateLinkItemHtml(PrintWriter out)
  {
    String descText = getUpdateDescription();
    // The update description and its line break are printed only when the description has visible
    // text; the link to this exact version is always printed.
    if (StringUtils.isNotBlank(descText)) {
      out.print(descText);
      out.append("<br>");
    }
    HtmlUtil.printLink(out, ctx().getUrl().getUrlGenerator().exactEntry(getTractionId()), i18n.core("actual_version_link_text"), ImmutableMap.of());
  }

  @Override
  public final Item getTitleItem()
  {
    // Once the item list is built its first element is the title; otherwise a title item is made
    // from raw item 0 on each call, using the same update/erased/normal choice as createItemList.
    if (itemList != null)
      return itemList.get(0);

    entry msg = getMsg();
    item title = msg.getItemAt(0);
    if (title != null) {
      if (msg.isCorrectionsApplied() && getEntryType() == 1)
        return new UpdateItem_(title);
      if (wasErased())
        return new ExcisedItem_(title);
      return new Item_(title, 0);
    }
    // An entry with no raw item 0 gets a synthetic title item with id 0.
    return new Item_(newSyntheticTitleItem(), 0);
  }

  @Override
  public final Item getItem(TractionId id)
  {
    // Null or invalid ids give null; id type 1 is looked up by item number, every other type by
    // item id.
    if (id == null || !id.isValid())
      return null;
    switch (id.getType()) {
      case 1:
        return getItemByNumber(id.getId());
      default:
        return getItemById(id.getId());
    }
  }

  @Override
  public final Item getItemByNumber(int itemNumber)
  {
    // -1 is treated as item number 0; numbers outside the built list give null, for example 3 in a
    // three-item list.
    if (itemNumber == -1)
      itemNumber = 0;
    fillInItemList();
    return itemNumber >= 0 && itemNumber < itemList.size() ? itemList.get(itemNumber) : null;
  }

  @Override
  public final Item getItemById(int itemId)
  {
    Item ret = null;
    if (itemId == -1)
      itemId = 0;
    fillInItemList();
    // Shown items are searched first, so an item that is displayed is returned as that same
    // object.
    for (Item cur : itemList) {
      if (cur.getId() == itemId) {
        ret = cur;
        break;
      }
    }

    // not among the shown items, so look it up in the raw entry
    if (ret == null) {
      entry msg = getMsg();
      // Items not in the shown list are taken from the raw entry and wrapped with number -1, since
      // they have no shown position.
      short itemNum = msg.getItemNumberFromId(itemId);
      if (itemNum >= 0) {
        item it = msg.getItemAt(itemNum);
        if (it != null)
          ret = new Item_(it, -1);
      }
    }
    return ret;
  }

  @Override
  public final int getStatus()
  { return getMsg().getStatus(); }

  @Override
  public final boolean isDraft()
  { return getMsg().isDraft(); }

  @Override
  public final boolean isPublished()
  { return getMsg().isPublished(); }

  @Override
  public final boolean isLocked()
  { return getMsg().isLocked(); }

  @Override
  public final boolean isHidden()
  { return getMsg().isHidden(); }

  @Override
  public final boolean hasPublished()
  {
    // Based only on whether a current published id exists for this entry.
    if (getCurrentPublishedId() == null)
      return false;
    return true;
  }

  @Override
  public final boolean hasDraft()
  {
    // Without read-draft permission this reports no draft even when one exists.
    if (!ctx().getSecurityManager().checkReadDraftQ(tractionId))
      return false;
    if (getCurrentDraftId() == null)
      return false;
    return true;
  }

  @Override
  public final boolean isCurrentPublished()
  { return getMsg().isCurrentPublished(); }

  @Override
  public final boolean isCurrentDraft()
  { return getMsg().isCurrentDraft(); }

  @Override
  public final TractionId getCurrentDraftId()
  { return tractionId.getCurrentDraftId(ctx()); }

  @Override
  public final TractionId getCurrentPublishedId()
  { return tractionId.getCurrentPublishedId(ctx()); }

  @Override
  public final boolean isExact()
  { return !getMsg().isCorrectionsApplied(); }

  /**
   * Filters a reference iterator into the comments that belong to this entry's thread; the result
   * is computed once per builder and cached in list.
   */
  private final class CustomCommentReferenceIteratorBuilder
  {
    /**
     * Read flags used for every entry load made while filtering.
     */
    private static final int READ_FLAGS = 7;

    private final ReferenceIterator wrap;
    private final Set<String> allowedCustomTypeNames;
    private List<Reference> list = null;
    /**
     * Ids already kept, so one entry at the other end contributes one reference at most.
     */
    private final Set<TractionId> seen = new HashSet<TractionId>();
    /**
     * Created only when the outgoing type-32 path needs to load target entries.
     */
    private JournalRequest_ localJReq;


    public CustomCommentReferenceIteratorBuilder(ReferenceIterator wrap, Set<String> allowedCustomTypeNames)
    {
      this.wrap = wrap;
      // The union is a view, so standard comment reference type names are always allowed in
      // addition to the user's custom ones.
      this.allowedCustomTypeNames = Sets.union(allowedCustomTypeNames, ReferenceType.getStandardCommentReferenceTypes());
    }



    public final ReferenceIterator build()
    {
      if (list == null) {
        // The wrapped iterator is reset first, so an iterator that was already consumed is still
        // read from its start.
        wrap.reset();
        List<Reference> loaded = new ArrayList<Reference>();
        boolean hasEmails = false;
        boolean first = true;
        while (wrap.hasNext()) {
          Reference candidate = wrap.nextReference();
          // registerSeen only runs for references that belong in the thread, so a rejected
          // reference does not block a later one to the same id.
          if (belongsInThread(candidate) && registerSeen(candidate)) {
            if (!hasEmails && candidate.getType().getType() == 32)
              hasEmails = true;
            loaded.add(candidate);
          }
        }
        if (hasEmails) {
          // there are email references that could constitute duplicates
          // incoming is easier to handle than outgoing (one vs. multiple targets)
          list = removeRedundantEmails(loaded);
        }
        else {
          list = loaded;
        }
      }
      // A new iterator over the same cached list is returned on every call, keeping the wrapped
      // iterator's main type.
      return new CollectionReferenceIterator(list, wrap.getMainType());
    }

    private final JournalRequest_ getLocalJournalRequest()
    {
      fillInLocalJournalRequest();
      return localJReq;
    }

    private final void fillInLocalJournalRequest()
    {
      if (localJReq != null)
        return;
      // A copy of the main request with search switched off, so target entries are loaded without
      // search state; the main request is left unchanged.
      localJReq = (JournalRequest_)mainJRequest.copy();
      localJReq.setSearchActive(false);
    }

    private final entry getOtherMsg(Reference candidate) throws EntryOutOfRangeException
    {
      // Returns the message at the referencing end: this entry for an outgoing reference, the
      // loaded source entry for an incoming one.
      if (candidate.isOutgoing())
        return getMsg();
      return getEntry(candidate.getTractionId().getFqid(), READ_FLAGS, jreq());
    }

    private final boolean registerSeen(Reference candidate)
    {
      // Incoming references are keyed by their source id, outgoing ones by their target id.
      if (candidate.isIncoming())
        return seen.add(candidate.getTractionId());
      return seen.add(candidate.getTargetId());
    }

    private final boolean belongsInThread(Reference candidate)
    {
      final ReferenceType rType = candidate.getType();
      final int typeCode = rType.getType();

      // Type-32 references are kept unless the referencing end has entry type 5; an incoming one
      // whose source cannot be loaded is dropped.
      if (typeCode == 32) {
        // paranoia: make sure inserted right!
        if (candidate.isIncoming()) {
          try {
            if (getOtherMsg(candidate).getEntryType() != 5)
              return true;
            else
              return false;
          }
          catch (EntryOutOfRangeException eore) {
            return false;
          }
        } else {
          // unlike incoming, outgoing does not guarantee that the other guy is an email due to conversions
          if (getMsg().getEntryType() == 5)
            return false;
          return true;
        }
      } else if (typeCode == 1) {
        String rtName = rType.getVerb();
        boolean allowed = allowedCustomTypeNames.contains(rtName);
        if (allowed && "replies".equals(rtName)) {
          try {
            return isReplyToThisEntry(candidate);
          }
          catch (EntryOutOfRangeException e) {
            Debug.logWarning(Debug.sdk, e, candidate.getTractionId() + " that supposedly references or is referenced by " + getTractionId() + " actually doesn't exist.");
            return allowed;
          }
        } else {
          return allowed;
        }
      }

      // Every other reference type belongs in the thread.
      return true;
    }

    private final boolean isReplyToThisEntry(Reference candidate) throws EntryOutOfRangeException
    {
      TsiDbEntryInfo replyTargetEntry;
      // we're getting the entry info for the entry we replied to
      if (candidate.isOutgoing())
        replyTargetEntry = getEntry(candidate.getTractionId().getFqid(), READ_FLAGS, jreq()).createEntryInfo();
      else
        replyTargetEntry = tsiDbEntryInfo();

      String messageID = replyTargetEntry.getEmailHeaders().getHeader("Message-ID");
      // if we don't have a Message-ID for ourselves, we don't care about this check
      if (messageID == null)
        return true;

      TsiDbEntryInfo replyMsg = getOtherMsg(candidate).createEntryInfo();
      // An erased reply is never part of the thread.
      if (replyMsg.isErased())
        return false;

      // In-Reply-To, when present and not blank, must equal the Message-ID exactly; otherwise the
      // References header must end with it, for example "<a@x> <b@x>" with Message-ID "<b@x>"
      // matches.
      String inReplyTo = StringUtils.trimToNull(replyMsg.getEmailHeaders().getHeader("In-Reply-To"));
      if (inReplyTo == null) {
        String referenceMessageIDs = StringUtils.trimToNull(replyMsg.getEmailHeaders().getHeader("References"));
        if (referenceMessageIDs == null)
          return false;
        // last message ID in the chain is the most immediate
        return referenceMessageIDs.endsWith(messageID);
      } else {
        return messageID.equals(inReplyTo);
      }
    }

    private final List<Reference> removeRedundantEmails(List<Reference> loaded)
    {
      // The direction is taken from the first reference only; build reaches here only after adding
      // at least one, so the list is never empty.
      if (loaded.getFirst().isOutgoing())
        return removeRedundantEmailsForOutgoing(loaded);
      return removeRedundantEmailsForIncoming(loaded);
    }

    private final List<Reference> removeRedundantEmailsForOutgoing(List<Reference> loaded)
    {
      // outgoing case: go through *all* comments. if they contain an email reference, make sure it's not redundant!

      List<Reference> keepers = new ArrayList<Reference>();
      // Fqids of all type-32 targets, used as the set against which each target's own comment
      // parents are checked.
      List<Long> emailTargetFQIDs = new ArrayList<Long>();
      Map<Long, List<Long>> targetFQID2commentParentFQIDs = new HashMap<Long, List<Long>>();
      for (Reference r : loaded) {
        if (r.getType().getType() == 32) {
          long targetFQID = r.getTractionId().getFqid();
          emailTargetFQIDs.add(targetFQID);

          List<Long> commentParentFQIDs = new ArrayList<Long>();
          // load up the target email
          try {
            // let's just read the bits we care about
            Entry_ targetEntry = Entry_.createInstance(journalInfo,
                                                       ((TsiDbTractionId)(r.getTractionId())),
                                                       getEntry(targetFQID, READ_FLAGS, getLocalJournalRequest()),
                                                       getLocalJournalRequest());

            ReferenceIterator displayComments = targetEntry.getOutgoingCommentReferences();
            while (displayComments.hasNext())
              commentParentFQIDs.add(displayComments.nextReference().getTractionId().getFqid());

          }
          catch (EntryOutOfRangeException eore) {
            // A target that cannot be loaded keeps an empty parent list, so its reference is kept
            // later.
            Debug.logInfo(Debug.sdk, eore, "Failed to load " + targetFQID);
          }
          targetFQID2commentParentFQIDs.put(targetFQID, commentParentFQIDs);
        }
      }

      for (Reference r : loaded) {
        if (r.getType().getType() == 32) {
          long targetFQID = r.getTractionId().getFqid();
          // Example: targets 10 and 20 where entry 20 is itself a comment on 10; 20's parents
          // contain 10, so the reference to 20 is dropped and the one to 10 kept.
          if (Collections.disjoint(emailTargetFQIDs, targetFQID2commentParentFQIDs.get(targetFQID)))
            keepers.add(r);
        }
        else {
          keepers.add(r);
        }
      }

      return keepers;
    }


    private final List<Reference> removeRedundantEmailsForIncoming(List<Reference> loaded)
    {
      // now let's do the reverse: go through *our* outgoing comments. check against each incoming reference

      // load up all the email-related/secondary fqids
      ReferenceIterator displayComments = getOutgoingCommentReferences();
      List<Long> commentParentFQIDs = new ArrayList<Long>();
      while (displayComments.hasNext())
        commentParentFQIDs.add(displayComments.nextReference().getTractionId().getFqid());

      List<Reference> keepers = new ArrayList<Reference>();
      for (Reference r : loaded) {
        if (r.getType().getType() == 32) {
          // An incoming type-32 reference is dropped when its source's type-32 targets include any
          // of this entry's comment parents; other references always pass.
          if (Collections.disjoint(getEmailTargetFQIDs(r.getTractionId().getFqid()), commentParentFQIDs))
            keepers.add(r);
        }
        else {
          // not an email, do not consider
          keepers.add(r);
        }
      }

      return keepers;
    }


    private final List<Long> getEmailTargetFQIDs(long fqid)
    {
      List<Long> emailTargetFQIDs = new ArrayList<Long>();
      try {

        // Reads the references of the given entry with these arguments and collects each one's
        // shown fqid.
        XRefSet xrs = new XRefSet(fqid, null, 4, 2, false, jreq());
        XRefVector xrv = xrs.getReferences();
        int sz = xrv.size();
        for (int i=0; i < sz; i++) {
          XRef x = xrv.elementAt(i);
          emailTargetFQIDs.add(x.showFqid());
        }

      }
      catch (EntryOutOfRangeException eore) {
        // A load failure is logged; the ids gathered so far, possibly none, are returned, so the
        // caller keeps the reference.
        Debug.logInfo(Debug.sdk, eore, "Failed to load references for " + fqid);
      }

      return emailTargetFQIDs;
    }
  }


  // ---------------------------------------------------------------

  public class Item_ extends AbstractItem<item>
  {
    public Item_(item itm, int num)
    { super(itm, itm.itemId, num); }

    @Override
    public String toString()
    {return itm + " (" + num + ")";}

    /**
     * The first reference query on any item loads the references of all items of the entry.
     */
    public boolean hasReferences()
    {return getOrLoadItemReferences(getId()).hasReferences();}

    public ItemReferenceSet getReferences()
    {return getOrLoadItemReferences(getId());}

    /**
     * Uses a copy of the main request, so paging changes made while iterating do not reach the
     * entry's own request.
     */
    public EntryIterator getComments()
    {return getComments(mainJRequest.copy());}

    public EntryIterator getComments(CJournalRequest jrequest)
    {
      Reference[] references = comments_from_map(getId());
      // Items with no comments, or with an empty list, return the shared empty iterator.
      if (references == null || references.length == 0)
        return EntryIterator.EMPTY_ENTRY_ITERATOR;

      int sortOrder;
      // When the user's comment sort order is 2 the references are reversed in place and sort
      // order 1 is passed on; otherwise they keep map order with sort order 2.
      if (shouldReverseComments()) {
        sortOrder = 1;
        ArrayUtils.reverse(references);
      }
      else {
        sortOrder = 2;
      }

      ReferenceTargetIdIterable refTargetIds = new ReferenceTargetIdIterable(references);
      // Comment entries are loaded one by one as the iterator is walked, not all at once.
      Iterable<Entry_> iterable = CollectionsUtil.convertingIterable(refTargetIds, getEntryProvider(refTargetIds, jrequest));

      return new CollectionEntryIterator(iterable, sortOrder);
    }

    public int getCommentCount()
    { return getItemCommentCount(getId()); }

    public boolean hasComments()
    { return getItemCommentCount(getId()) > 0; }

    @Override
    public final boolean includeInEditRendering() {
      // Items with no inflator always take part in edit rendering; items with one do only when
      // they carry content tokens.
      if (!hasInflator()) {
        return true;
      }

      if (((item)itm).hasContentTokens()) {
        return true;
      }

      return false;
    }

    @Override
    public String getContent()
    {
      // The item text is rendered against the enclosing entry and reflowed; only the title is
      // trimmed.
      String rendering = getReflowedItemRendering(((item)itm).getText(Entry_.this));
      if (isTitle()) {
        return rendering.trim();
      }
      return rendering;
    }

    @Override
    public boolean isSearchHit()
    {
      // see UpdateItem_ and other subclasses
      if (isSynthetic())
        return false;
      // Search hits are decided per item id by the enclosing entry.
      return isItemSearchHit(getId());
    }

    @Override
    public final long getApproximateRenderingByteSize()
    { return ((item)itm).getApproximateRenderingByteSize(); }

    @Override
    protected final LabelData getInitLabelData()
    {
      // Raw Integer label ids are widened to Long for the label data.
      List<Long> ids = getRawLabelIds().stream().mapToLong(Integer::longValue).boxed().collect(Collectors.toList());
      List<Integer> statuses = null;
      // Statuses are computed only for entries built from a label add/remove result; otherwise
      // they stay null.
      if (addRem != null)
        statuses = addRem.includeRequestedCategoriesAndDetermineStatuses(this, ids);
      return new LabelData(ids, statuses);
    }

    protected final Entry_ sdkEntryImpl()
    { return Entry_.this; }

    protected Collection<Integer> getRawLabelIds()
    { return ((item)itm).getLabelIds(); }

    protected final boolean hasInflator()
    { return ((item)itm).inflator != null; }

    private final CJournalRequest getJournalRequestForReferenceTargetIterator(CJournalRequest jreq)
    {
      // it doesn't matter the jrequest they specify when generating the
      // comment iterator. the paging is independent of the post-processing so we
      // need to use whatever jreq they're using when generating the ACTUAL iterator!
      if (jreq.getMaxResults() != -1 || jreq.getResultsOffset() != 0) {
        // they set it already so let us set it...
        JournalRequest modJreq = jreq.copy();
        // The caller's request is copied, not changed; for example max results 10 with offset 5
        // becomes a copy with -1 and 0, while an unpaged request is used as given.
        modJreq.setMaxResults(-1);
        modJreq.setResultsOffset(0);
        jreq = modJreq;
      }
      return jreq;
    }

    private final Function<TractionId, Entry_> getEntryProvider(ReferenceTargetIdIterable refTargetIds, CJournalRequest jrequest)
    {
      JournalRequest_ jreq = (JournalRequest_)getJournalRequestForReferenceTargetIterator(jrequest);
      // The provider reads each comment entry with read flags 7 using the unpaged request.
      return new Journal_.AbstractTsiDbEntryProvider(journalInfo, jreq, 7)
      {@Override
      public final Entry_ apply(TractionId id) {
        try {
          // Each id becomes a comment entry through forComment, using the type of
          // refTargetIds.getLastReference(); a missing entry is logged and null is returned for
          // it.
          return forComment(journalInfo, id.getFqid(), msg(id), this.jreq, refTargetIds.getLastReference().getType());
        }
        catch (EntryOutOfRangeException e) {
          Debug.logInfo(Debug.sdk, e, "Failed to load " + id);
          return null;
        }
      }};
    }

    private boolean shouldReverseComments()
    {
      // Only comment sort order 2 in the user's data reverses the comments.
      if (ctx().user().getUserDataInterpreter().getCommentSortOrder() == 2) {
        return true;
      }
      return false;
    }
  }

  /**
   * Used by update entries.
   */
  private final class UpdateItem_ extends Item_
  {
    /**
     * Always numbered 0, since an update entry shows only its first raw item in this form.
     */
    public UpdateItem_(item sourceItem)
    { super(sourceItem, 0); }

    @Override
    public String getContent()
    {return i18n.core("updates_title", new String[] {((TsiDbTractionId)originalId).getName(), super.getContent()});}

    @Override
    public boolean isSearchHit()
    {return false;}

    @Override
    public boolean hasComments()
    {return false;}

    /**
     * Update items carry no labels, so their label data is empty.
     */
    protected final List<Integer> getRawLabelIds()
    {return Collections.emptyList();}
  }

  /**
   * Stands for an erased entry's title: always numbered 0 with fixed erased text; its labels still
   * come from the raw item.
   */
  private final class ExcisedItem_ extends Item_
  {
    public ExcisedItem_(item sourceItem)
    { super(sourceItem, 0); }

    @Override
    public String getContent()
    {return i18n.core("erased_title");}

    @Override
    public boolean isSearchHit()
    {return false;}
  }

  /**
   * An item with no raw counterpart: never the title, never a search hit, and without labels,
   * comments or references.
   */
  private class SyntheticItem_ extends Item_
  {
    public SyntheticItem_(item i, int num)
    { super(i, num); }

    @Override
    public final boolean isSynthetic()
    { return true; }

    @Override
    protected final List<Integer> getRawLabelIds()
    {return Collections.emptyList();}

    @Override
    public boolean isTitle()
    { return false; }

    @Override
    public boolean hasComments()
    { return false; }

    @Override
    public boolean hasReferences()
    { return false; }

    @Override
    public ItemReferenceSet getReferences()
    { return new ItemReferenceSet_(); }
  }

  private final class PseudoTokenItem_ extends SyntheticItem_
  {
    private final PseudoToken pseudoToken;

    /**
     * Built on an empty synthetic item; all its content comes from the pseudo-token.
     */
    private PseudoTokenItem_(PseudoToken pseudoToken, int num)
    {
      super(new syntheticitem(""), num);
      this.pseudoToken = pseudoToken;
    }

    @Override
    public final String getContent() {
      // The token is evaluated on every getContent call and timed; the meter is closed in finally,
      // so it also ends when the token throws.
      long startMeterNanos = Meter.contentRenderPseudoToken.start();
      try {
        return pseudoToken.get();
      }
      finally {
        Meter.contentRenderPseudoToken.end(startMeterNanos);
      }
    }
  }

  private final class SnippetItem_ extends SyntheticItem_
  {
    public SnippetItem_(String snippet, int num)
    { super(new syntheticitem(snippet), num); }

    /**
     * Renders against the raw message instead of the enclosing entry, unlike Item_.getContent.
     */
    @Override
    public final String getContent()
    { return ((item)itm).getText(Entry_.this.getMsg()); }

    @Override
    protected final boolean isSnippetItem()
    {return true;}
  }

  private final class FeedSummaryItem_ extends SyntheticItem_
  {
    public FeedSummaryItem_()
    {
      // Always numbered 1, with a single configured "feedsummary" token added so rendering
      // produces the summary.
      super(new syntheticitem(), 1);
      ((item)itm).tokens.add(new tokenConfigured("feedsummary", "feedsummary", null));
    }

    @Override
    public final String getContent() {
      String content = getContentImpl();
      if (isTitle()) {
        return content.trim();
      }
      return content;
    }

    public final String getContentImpl() {
      // The render timer and fast mode are opened as resources, so both are closed, in reverse
      // order, even when rendering fails.
      try (
        Resource runningTimer = Meter.contentRenderFeedSummary.getTimer().start();
        Resource resource = ThreadLocalData.startFastMode();
      ) {
        return ((item)itm).getText(Entry_.this);
      }
    }
  }


  /**
   * A count of the incoming-only visible comments. This is computed based on the entry,
   * not the items within the entry!
   */
  private int allItemsCommentCount = -1;
  /**
   * Null until fillInAllLabels fills it; then reused for every getAllLabels call.
   */
  private SimpleLabelInstanceIterable allLabels = null;
  /**
   * Null until fillInCommentMap fills it; maps item id, with -1 filed under 0, to that item's
   * incoming comment references.
   */
  private Map<Integer, List<Reference>> itemId2CommentReferences = null;

  public final RecatSummary getReclassificationSummary() {
    // Computed once with the main request and reused afterwards.
    if (recatSummary == null)
      recatSummary= getMsg().getReclassificationSummary(ctx(), mainJRequest);
    return recatSummary;
  }

  private RecatSummary recatSummary;

  public final TsiDbEntryInfo tsiDbEntryInfo()
  { return (TsiDbEntryInfo)entryInfo; }

  public final TsiDbEntryInfo originalTsiDbEntryInfo()
  { return (TsiDbEntryInfo)originalEntryInfo; }

  public final int getRawJournalRecordType()
  { return getMsg().getRequest(); }

  public final String getRawJournalRecordTypeName() {
    int rawType = getRawJournalRecordType();
    // Raw record types 11 and 12 get their own names; every other type falls back to the entry
    // type name.
    String s = switch (rawType) {
      case 11 -> "emailreceived";
      case 12 -> "emailcontent";
      default -> getEntryTypeName();
    };
    return s;
  }

  protected final TsiDbMeta meta()
  {return journalInfo.meta();}

  protected final TsiDbAtomFactory atoms()
  {return journalInfo.atoms();}

  protected final String getObjectId()
  {return null;}

  /**
   * The new instance shares ids, entry infos and request data but uses the new request;
   * canSeeUpdates is carried over, not checked again, and no caches are shared.
   */
  protected final Entry_ reloadImpl(JournalRequest_ newJreq)
  {return new Entry_(journalInfo, tractionId, originalId, tsiDbEntryInfo(), originalTsiDbEntryInfo(), newJreq, labelRequest, commentReferenceType, dbQueryResult, searchResult, sourceReference, addRem, canSeeUpdates);}


  /**
   * Builds a fresh, uncached item list using the thread's request.
   */
  protected final ItemIterator getItemsForCommentThread(CJournalRequest threadJreq)
  { return createItemIterator(createItemList(threadJreq)); }

  protected final List<Item_> createItemList()
  { return createItemList(mainJRequest); }

  private final List<Item_> createItemList(CJournalRequest itemJreq)
  {
    ArrayList<Item_> newItemList;
    // Update layout applies only to corrected type-1 entries; erased entries come next; everything
    // else uses the normal layout.
    if (getMsg().isCorrectionsApplied() && getEntryType() == 1)
      newItemList = createItemsForUpdateEntry(itemJreq);
    else if (wasErased())
      newItemList = createItemsForErasedEntry();
    else
      newItemList = createItemsForNormalEntry(itemJreq);

    // An empty list gets a synthetic title item, and feed or snippet reshaping is skipped in that
    // case.
    if (newItemList.isEmpty()) {
      addFakeTitleItemForEmptyEntry(newItemList);
    }
    else {
      switch (itemJreq.getVolume()) {
        case 'f':
          newItemList = getFeedVolumeItemList(this, newItemList, itemJreq);
          break;
        case 's':
          newItemList = getSnippetsVolumeItemList(this, newItemList, itemJreq);
          break;
        default:
          break;
      }
    }

    // Erased entries never get the pseudo-token item.
    if (wasErased())
      return newItemList;

    PseudoToken pseudo = createPseudoToken(itemJreq);
    // The pseudo-token item is numbered with the list size, for example 3 after three items.
    if (pseudo != null)
      newItemList.add(new PseudoTokenItem_(pseudo, newItemList.size()));
    return newItemList;
  }

  private final ArrayList<Item_> createItemsForUpdateEntry(CJournalRequest itemJreq)
  {
    entry msg = getMsg();
    // Update entries with no raw items give an empty list, which createItemList then fills with a
    // fake title.
    if (msg.getNumItems() == 0)
      return new ArrayList<Item_>(0);

    ArrayList<Item_> ret = new ArrayList<Item_>();
    item cur = msg.getItemAt(0);
    ret.add(createUpdateItem(cur));
    // The link to the actual version is added, numbered 1, only for readers allowed to see
    // updates.
    if (canSeeUpdates)
      ret.add(createSyntheticUpdateLinkItem(ret.size()));
    return ret;
  }

  private final ArrayList<Item_> createItemsForErasedEntry()
  {
    entry msg = getMsg();
    // Only the first raw item is kept for an erased entry; an entry with no items yields an empty
    // list.
    if (msg.getNumItems() == 0)
      return new ArrayList<Item_>(0);

    ArrayList<Item_> ret = new ArrayList<Item_>(1);
    ret.add(createExcisedItem(msg.getItemAt(0)));
    return ret;
  }

  private final ArrayList<Item_> createItemsForNormalEntry(CJournalRequest itemJreq)
  {
    entry msg = getMsg();
    ArrayList<Item_> ret = new ArrayList<Item_>();
    Iterator<item> iter = msg.itemIteratorForSdkEntry();
    Item_ previousItem = null;
    int nextItemNumber = 0;
    int shownItemCount = 0;
    while (iter.hasNext()) {
      // Numbers follow raw position and are assigned before skipping, so shown items can have
      // gaps, for example 0 and 2.
      Item_ currentItem = createOrdinaryItem(iter.next(), nextItemNumber++);
      if (skipItem(currentItem, itemJreq))
        continue;
      // Items that are not skipped become the previous item even when the display options do not
      // show them.
      if (applyItemDisplayOptions(currentItem, previousItem, itemJreq)) {
        ret.add(currentItem);
        shownItemCount++;
      }
      previousItem = currentItem;
    }

    // When more than one raw item exists and the request calls for it, raw item 1 is added with
    // number 1.
    if (msg.getNumItems() > 1 && shouldShowAtLeastOneAdditionalItemIfAvailable(itemJreq, shownItemCount))
      ret.add(createOrdinaryItem(msg.getItemAt(1), 1));
    return ret;
  }

  private final void addFakeTitleItemForEmptyEntry(List<Item_> newItemList)
  { newItemList.add(createOrdinaryItem(newSyntheticTitleItem(), 0)); }

  private final boolean skipItem(Item_ sdkItem, CJournalRequest itemJreq)
  {
    // Only empty items can be skipped: those with no inflator and no labels, or whose inflator
    // encoding is an attachment; empty items with labels are kept.
    if (isEmpty(sdkItem, itemJreq)) {
      String inflator = sdkItem.getRawItem().inflator;
      if (inflator == null && sdkItem.getLabels().isEmpty())
        return true;
      if (Inflator.getEncodingType(inflator) == Inflator.Type.ATTACHMENT)
        return true;
    }
    return false;
  }

  private final boolean isEmpty(Item_ sdkItem, CJournalRequest itemJreq)
  {
    // Feed and snippet volumes use the snippet emptiness test, every other volume the normal one.
    switch (itemJreq.getVolume()) {
      case 'f':
      case 's':
        return sdkItem.getRawItem().isEmptyForSnippet(this, (JournalRequest_)itemJreq);
      default:
        return sdkItem.getRawItem().isEmpty(this, (JournalRequest_)itemJreq);
    }
  }

  protected final Item_ createSnippetItem(String snippet, int itemsize)
  {return new SnippetItem_(snippet, itemsize);}

  protected final Item_ createFeedSummaryItem() {
    return new FeedSummaryItem_();
  }

  protected final Iterator<Item_> getItemIteratorForSnippetComputation()
  {
    // With search active and volume 'y' the built item list is reused without its last item.
    if (isSearchActive() && mainJRequest.getVolume() == 'y') {
      // searching with the snippet volume: use the already built item list, minus its last item
      fillInItemList();
      return itemList.subList(0, itemList.size() - 1).iterator();
    }
    else {
      Set<Integer> matchingItemIds = getMatchingItemIds();
      // Without matching ids all raw items are scanned; otherwise only the matching ones, through
      // the raw message's id-based iterator.
      if (matchingItemIds == null)
        // paranoia b/c we shouldn't get here since they should have searched already...
        return new ItemIteratorForSnippetComputation(getMsg().itemIteratorForSdkEntry(), mainJRequest);
      return new ItemIteratorForSnippetComputation(getMsg().itemIteratorForSdkEntryByIds(matchingItemIds, true), mainJRequest);
    }
  }

  /**
   * A look-ahead iterator over the items shown for snippets: nextItemToShow holds the pending
   * item, and the first raw item is never returned but serves as the previous item for display
   * checks.
   */
  private final class ItemIteratorForSnippetComputation implements Iterator<Item_>
  {
    private final Iterator<item> iter;
    private final CJournalRequest itemJreq;
    private int nextItemNum=0;
    private Item_ previouslyShownItem;
    private Item_ nextItemToShow;
    /**
     * Stays true until the first item is found or the fallback has been tried, so raw item 1 is
     * offered at most once.
     */
    private boolean tryShowAdditionalItem = true;

    private ItemIteratorForSnippetComputation(Iterator<item> iter, CJournalRequest itemJreq)
    {
      this.iter = iter;
      this.itemJreq = itemJreq;
      // The first item is found eagerly so that hasNext is correct before next is called.
      findFirst();
    }

    public final boolean hasNext()
    { if (nextItemToShow == null) { return false; } return true; }

    public final Item_ next()
    {
      if (nextItemToShow == null)
        throw new NoSuchElementException();

      Item_ showItem = nextItemToShow;
      // The look-ahead advances after the current item is taken, so next() returns the value found
      // during the previous step.
      findNext();
      return showItem;
    }

    private final void findFirst()
    {
      if (iter.hasNext()) {
        // the first item only serves as the previously shown item
        previouslyShownItem = createNextItem();
        // Example: with raw items 0, 1 and 2 where neither 1 nor 2 passes the display checks, the
        // fallback returns raw item 1 once.
        nextItemToShow = getNextItemToShow();
      }
    }

    private final void findNext()
    {
      if (nextItemToShow != null) {
        previouslyShownItem = nextItemToShow;
        nextItemToShow = getNextItemToShow();
      }
    }

    private final Item_ getNextItemToShow()
    {
      // paranoia
      if (iter.hasNext()) {
        Item_ candidate = createNextItemToShow();
        if (candidate != null) {
          // We're never going to show an additional item then...
          if (tryShowAdditionalItem) {
            tryShowAdditionalItem = false;
          }
          return candidate;
        }
      }

      // Nothing else to show: fall back once to the second item, if the entry has one.
      if (tryShowAdditionalItem) {
        tryShowAdditionalItem = false;
        entry msg = getMsg();
        if (msg.getNumItems() > 1 && !tryShowAdditionalItem) {
          return createOrdinaryItem(msg.getItemAt(1), 1);
        }
      }
      return null;
    }

    private final Item_ createNextItem()
    { return createOrdinaryItem(iter.next(), nextItemNum++); }

    private final Item_ createNextItemToShow()
    {
      // Raw items are taken until one passes skipItem and the display options, or the iterator is
      // used up.
      while (iter.hasNext()) {
        Item_ candidateItem = createNextItem();
        if (shouldShowNextItem(candidateItem)) {
          return candidateItem;
        }
      }
      return null;
    }

    private final boolean shouldShowNextItem(Item_ candidateItem)
    {
      if (skipItem(candidateItem, itemJreq))
        return false;
      if (applyItemDisplayOptions(candidateItem, previouslyShownItem, itemJreq))
        return true;
      return false;
    }
  }

  /**
   * A synthetic lead item with id 1 and number 1 and empty text.
   */
  protected final Item_ createSyntheticLeadItem()
  {return new Item_(newSyntheticLeadItem(), 1);}

  private final item newSyntheticTitleItem()
  {
    // A plain item with id 0 used as the title of entries that have none.
    item dummy = new item();
    dummy.itemId = 0;
    return dummy;
  }

  private static final item newSyntheticLeadItem()
  {
    item dummyLead = new syntheticitem("");
    dummyLead.itemId = 1;
    return dummyLead;
  }

  protected final IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData()
  {return getMsg().getClassifyEntryData();}

  /**
   * Projects without published/draft support count every entry as self-published, before any
   * reference is read.
   */
  protected final boolean wasSelfPublished() {
    // projects that don't support published/draft are always self published
    if (!tsiDb.Meta.getProjectAttributes((short)tractionId.project().getId()).supportsPublishedDraft())
      return true;

    // find a moderation status change reference that targets this entry and is positive
    boolean explicitSelfPublish = getReferences().getReferences(2048, 1).stream()
                                                 .filter(this::isSelfReferenceToExact)
                                                 .anyMatch(Reference::isPositive);
    if (explicitSelfPublish)
      return true;

    // find the oldest moderation status change reference that targets *another* entry
    List<Reference> moderationStatusChangeRefs = getReferences().getReferences(2048, 1).stream()
                                                                .filter(r -> !((TsiDbTractionId)tractionId).isSameEntry(r.getTractionId()))
                                                                .toList();
    Reference earliest = null;
    for (Reference ref : moderationStatusChangeRefs) {
      // Only a strictly earlier date replaces the current choice, so among equal dates the first
      // reference in stream order wins.
      if (earliest == null || earliest.getDate().after(ref.getDate()))
        earliest = ref;
    }
    if (earliest == null) {
      // if there aren't any changes, self published if it's currently published
      return getMsg().isPublished();
    }

    // if the oldest reference is negative, it's self published
    return !earliest.isPositive();
  }

  @Override
  protected final Icon loadFirstEmbeddedImage()
  {
    // Volumes 'c' and 'n' search this instance's tokens; for every other volume a copy reloaded
    // with a clean journal request is searched instead.
    switch (mainJRequest.getVolume()) {
      case 'c':
      case 'n':
        return loadFirstEmbeddedImageImpl();
      default:
        // other volumes may not carry the image tokens, so reload with a clean request
        return reloadImpl((JournalRequest_)ctx().createCleanJournalRequest()).loadFirstEmbeddedImageImpl();
    }
  }

  private final Icon loadFirstEmbeddedImageImpl()
  {
    // Tokens are scanned in order and the first image token that yields a valid icon wins; invalid
    // icons are skipped and the scan continues.
    for (ItemToken token : tsiDbEntryInfo().allTokens()) {
      if (token instanceof tokenImg img) {
        Icon icon = Icon.getImageFromAttachmentOrUrl(this, img.getAttachment(), img.getSpecifiedURL());
        if (icon != null && icon.isValid()) {
          Dimensions<Integer> specifiedDimensions = img.getDimensions();
          // The token's own dimensions are applied only when at least one of them is valid;
          // otherwise the icon keeps its loaded size.
          if (specifiedDimensions.hasAtLeastOneValidDimension())
            icon = icon.withDimensions(specifiedDimensions);
          return EmbeddedImageIcon.createInstance(icon, img.getAlt());
        }
      }
    }
    // Null when no image token yields a valid icon.
    return null;
  }
}
