/*
 * Models one journal entry, addressed by a long fqid that packs a project id and a record number,
 * and gives static lookups of type and status through tsiDb.Meta. Instances from getEntry carry
 * FLAG_NOTLOADED, and most accessors call fillMsg, which clears that flag and runs loadrec once to
 * read items, grammars, headers and properties through tsiDb.readRecord using journalf, dr and
 * readflags. Items live in msgItems, and itemId2itemNumber maps item ids to list positions;
 * appendItem, setItemQ and resizeItem keep the two in step. Corrections point at their original
 * through refId, and several getters redirect there.
 */
package tsi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SequencedSet;
import java.util.Set;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.config.ConfigurationManager;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.TsiDbMeta;
import tsi.journal.dbdriver;
import tsi.journal.servio;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.pump.MultiRecatSummary;
import tsi.pump.RecatSummary;
import tsi.pump.SelfRecatSummary;
import tsi.pump.SingleRecatSummary;
import tsi.render.TsiDbItemRenderer;
import tsi.sdk.Context_;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.view.URLgen;

/**
 * The constructor is private, so instances are made only inside this class, through getEntry,
 * newEntry or emptyForTesting.
 */
public final class entry {
  /**
   * Request codes stored in the request field; getEntryType and the static mapping methods turn
   * them into a second numbering used by callers.
   */
  public static final short TYPE_UNSET = -1;
  public static final short TYPE_NEW = 0;
  public static final short TYPE_COPY = 2;
  public static final short TYPE_CORRECTS = 3;
  public static final short TYPE_CATRS = 8;
  public static final short TYPE_MCATRS = 9;
  public static final short TYPE_EXCISES = 10;
  public static final short TYPE_RECV_EMAIL = 11;
  public static final short TYPE_SENT_EMAIL_WITH_COMMENT = 12;
  public static final short TYPE_SENT_EMAIL_NO_COMMENT = 13;
  public static final short TYPE_TRACKBACK_PING_WITH_COMMENT = 14;
  public static final short TYPE_TRACKBACK_PING_NO_COMMENT = 15;
  public static final short TYPE_TRACKBACK_RECV = 16;
  public static final short TYPE_PUBLISH = 17;
  public static final short TYPE_UNPUBLISH = 18;
  public static final short TYPE_LOCK = 19;
  public static final short TYPE_UNLOCK = 20;
  public static final short TYPE_HIDE = 21;
  public static final short TYPE_SHOW = 22;
  public static final short TYPE_FOLLOW = 23;
  public static final short TYPE_UNFOLLOW = 24;
  public static final short TYPE_PROXY = 25;
  public static final short TYPE_TEMPLATE = 26;
  /**
   * Equal to Integer.MAX_VALUE.
   */
  public static final int MAX_MSG = 2147483647;
  
  /**
   * Growth step for itemId2itemNumber in resizeItem: a table of length 1 asked to hold index 20
   * grows to 16, then to 31.
   */
  private static final int ALLOCSIZE = 15;
  /**
   * Bits of the flags field, except FLAG_PARTIAL, which the renderer code sets and tests in
   * readflags. FLAG_NOTLOADED is set by getEntry and cleared by fillMsg.
   */
  public static final int FLAG_NOTLOADED = 1;
  public static final int FLAG_PARTIAL = 2;
  
  /**
   * Status bits read by isExcised, isLocked, isHidden, isPublished, isCurrentDraft and
   * isCurrentPublished, and combined by getStatus; FLAG_WIKILOADED marks owikilinks as already
   * fetched by getwikilinks.
   */
  public static final int FLAG_EXCISED = 4;
  public static final int FLAG_WIKILOADED = 8;
  public static final int FLAG_PUBLISH = 16;
  public static final int FLAG_CUR_PUB = 32;
  public static final int FLAG_CUR_DRAFT = 64;
  public static final int FLAG_LOCKED = 128;
  public static final int FLAG_HIDDEN = 256;
  /**
   * Error codes grouped by tens: the 20s for entry references, the 30s for category names and the
   * 40s for page-name operations.
   */
  public static final int ERROR_ENTRY_BAD_REFERENCE = 20;
  public static final int ERROR_ENTRY_BAD_RS_RESULT = 21;
  public static final int ERROR_ENTRY_BAD_RS_AMBIGUOUS = 22;
  public static final int ERROR_ENTRY_BAD_RS_EXCEPTION = 23;
  public static final int ERROR_ENTRY_BAD_ENTRY_EXCEPTION = 24;
  
  public static final int ERROR_ENTRY_BAD_CAT_NAME = 30;
  public static final int ERROR_ENTRY_BAD_CAT_BAD_RESULT = 31;
  public static final int ERROR_ENTRY_BAD_CAT_AMBIGUOUS = 32;
  public static final int ERROR_ENTRY_BAD_CAT_EXCEPTION = 33;
  public static final int ERROR_PGNAME_TARGET_MISMATCH = 40;
  public static final int ERROR_PGNAME_ADD_EXISTS = 41;
  public static final int ERROR_PGNAME_REMOVE_NONEXISTANT = 42;
  public static final int ERROR_PGNAME_REMOVE_CANTFIND = 43;
  public static final int ERROR_PGNAME_REN_TARGET_EXISTS = 44;
  public static final int ERROR_PGNAME_REN_TARGET_UNASSIGNED = 45;
  public static final int ERROR_PGNAME_REN_TARGET_CANTFIND = 46;
  
  /**
   * Journal entry the record came from; createDataForCache returns null while it is unset.
   */
  private journal_entry je;
  private long msgPos;
  /**
   * Milliseconds since the epoch; 0 means no date, and getMsgDate then returns null.
   */
  private long msgDateRaw;
  /**
   * Starts at -1 in both the constructor and newEntry.
   */
  private int correction;
  /**
   * Bit set built by setGrammarMask (one bit per call) or replaced whole by setGrammarMaskAll.
   */
  private int grammarmask;
  
  private short request;
  private int userId;
  private int refId;
  /**
   * Mirrors msgItems.size() after loads and appends, but getNumItems reads it without calling
   * fillMsg.
   */
  private short numItems;
  private int flags;
  /**
   * Becomes the upper 32 bits of the fqid; setProjectId truncates to short.
   */
  private short projectId;
  /**
   * Record number in the lower 32 bits of the fqid; newEntry sets -1.
   */
  private int messageId;
  /**
   * Compared with refId in getEntryType to decide how a correction is classified.
   */
  private int requestedId;
  /**
   * Cached result of getTractionId; setMessageId, setRequest and setRefId clear it because the id
   * is derived from those fields.
   */
  private TsiDbTractionId id;
  /**
   * newEntry starts this at "Public".
   */
  private String dist;
  /**
   * Interned by setPropertiesEncoding; null stands for default properties.
   */
  private String propertiesEncoding;
  
  /**
   * Both helpers fetch from the current journal info on every call; nothing is cached here.
   */
  private static final TsiDbAtomFactory atoms() {
    return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
  }
  
  private static final TsiDbMeta meta() {
    return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta();
  }

  /**
   * Only correction and itemq get non-default values; the item list, item-id table and category
   * set stay null.
   */
  public static entry emptyForTesting() {
    return new entry();
  }
  
  /**
   * Takes the moderation parameters from the request; the two-argument form uses SHOW_ALL.
   */
  public static entry getEntry(long messid, int rf, JournalRequest_ jreq)
      throws EntryOutOfRangeException {
    return getEntry(messid, rf, jreq.getRequestModerationParameters());
  }

  public static entry getEntry(long messid, int rf)
      throws EntryOutOfRangeException {
    return getEntry(messid, rf, RequestModerationParameters.SHOW_ALL);
  }

  /**
   * Splits the fqid, fetches the entry, keeps the moderation parameters in rctx for later loads of
   * the original version, and marks it not loaded, so the record body is read on the first
   * fillMsg.
   */
  public static entry getEntry(long messid, int rf, RequestModerationParameters moderationParams)
      throws EntryOutOfRangeException {
    entry e = tsiDb.Meta.getEntry(projid(messid), recid(messid), rf, moderationParams);
    e.rctx = moderationParams;
    e.flags |= FLAG_NOTLOADED;
    return e;
  }
  
  public static entry getEntry(String projname, int record, int rf,
      RequestModerationParameters reqc) throws EntryOutOfRangeException {
    // The project index comes from findIndex and is narrowed to short before the record lookup.
    short projid = (short) tsiDb.Meta.findIndex(0, 0, projname);
    entry e = tsiDb.Meta.getEntry(projid, record, rf, reqc);
    e.rctx = reqc;
    e.flags |= FLAG_NOTLOADED;
    return e;
  }

  /**
   * Builds an unsaved entry: messageId -1, empty item list, a one-slot item-id table holding -1,
   * and itemq -1 so appendItem allocates fresh ids. flags stays 0, so fillMsg never tries to load
   * it.
   */
  public static entry newEntry(int userId, int req, int refId, int rf) {
    final entry e = new entry();
    e.messageId = -1;
    e.userId = userId;
    e.msgDateRaw = 0L;
    e.dist = "Public";
    e.propertiesEncoding = null;
    e.request = (short) req;
    e.refId = refId;
    e.readflags = rf;
    e.itemq = -1;
    e.itemMax = 0;
    e.uiIdMax = 0;
    e.itemId2itemNumber = new short[1];
    e.itemId2itemNumber[0] = -1;
    e.msgItems = new ArrayList<item>();
    e.numItems = 0;
    e.catHash = new HashSet<Integer>();
    e.appList = null;
    e.prepend = null;
    e.ocache = null;
    e.owikilinks = null;
    e.dwikilinks = null;
    e.correction = -1;
    e.grammarmask = 0;
    return e;
  }
  
  /**
   * Parses names such as "Proj42": the scan stops at 'j', the project "Proj" is looked up and 42
   * becomes the record. A name with no trailing digits leaves the split at its end and returns -1,
   * as does an unknown project.
   */
  public static long getEntryId(String name) {
    int i;
    
    // Split the name into the project name and the trailing record number
    for (i = name.length() - 1; i > 0; i--)
      if (!Character.isDigit(name.charAt(i)))
        break;
    
    if (i >= 0) {
      i++;
      int pid;
      if (i < name.length() && (pid = tsiDb.Meta.findIndex(0, 0, name.substring(0, i))) != -1) {
        int val = Integer.parseInt(name.substring(i));
        return fqid(pid, val);
      }
    }
    
    return -1;
  }

  
  /**
   * Same mapping as getEntryType(long), except that received email yields 151 and sent email with
   * comment yields 150. A correction yields 4 when its original is an excision, otherwise 1;
   * unlisted codes yield 0.
   */
  private static final int getJournalRecordTypeForIndexEntryType(long fqid, String entryTypeString) {
    final int request = tsiDb.Meta.getEntryType(fqid);
    switch (request) {
    case TYPE_CORRECTS:
      long original = meta().getOriginal(fqid);
      int origRequest = tsiDb.Meta.getEntryType(original);
      if (origRequest == TYPE_EXCISES) {
        return 4;
      }
      return 1;
    case TYPE_CATRS:
      return 2;
    case TYPE_MCATRS:
      return 3;
    case TYPE_EXCISES:
      return 4;
    case TYPE_RECV_EMAIL:
      return 151;
    case TYPE_SENT_EMAIL_WITH_COMMENT:
      return 150;
    case TYPE_SENT_EMAIL_NO_COMMENT:
      return 5;
    case TYPE_PUBLISH:
      return 8;
    case TYPE_UNPUBLISH:
      return 9;
    case TYPE_LOCK:
      return 10;
    case TYPE_UNLOCK:
      return 11;
    case TYPE_HIDE:
      return 12;
    case TYPE_SHOW:
      return 13;
    case TYPE_FOLLOW:
      return 14;
    case TYPE_UNFOLLOW:
      return 15;
    case TYPE_PROXY:
      return 16;
    case TYPE_TEMPLATE:
      return 17;
    default:
      return 0;
    }
  }

  /**
   * Classifies from the stored type alone, unlike the instance getEntryType, which also weighs the
   * custom type string and template originals.
   */
  public static final int getEntryType(long fqid) {
    final int request = tsiDb.Meta.getEntryType(fqid);
    switch (request) {
    case TYPE_CORRECTS:
      // A correction of an excision is reported as an excision.
      long original = meta().getOriginal(fqid);
      boolean correctsExcision = (tsiDb.Meta.getEntryType(original) == TYPE_EXCISES);
      return correctsExcision ? 4 : 1;
    case TYPE_CATRS:
      return 2;
    case TYPE_MCATRS:
      return 3;
    case TYPE_EXCISES:
      return 4;
    case TYPE_SENT_EMAIL_NO_COMMENT:
      return 5;
    case TYPE_PUBLISH:
      return 8;
    case TYPE_UNPUBLISH:
      return 9;
    case TYPE_LOCK:
      return 10;
    case TYPE_UNLOCK:
      return 11;
    case TYPE_HIDE:
      return 12;
    case TYPE_SHOW:
      return 13;
    case TYPE_FOLLOW:
      return 14;
    case TYPE_UNFOLLOW:
      return 15;
    case TYPE_PROXY:
      return 16;
    case TYPE_TEMPLATE:
      return 17;
    default:
      return 0;
    }
    
  }
  
  
  public static final boolean supportsEdit(long fqid) {
    final int metaEntryType = tsiDb.Meta.getEntryType(fqid);
    return isEditableType(metaEntryType);
  }
  
  /**
   * Reclassification, excision, publish, lock, hide, follow and proxy records are not editable;
   * every other code, including unknown ones, is.
   */
  public static final boolean isEditableType(final int metaEntryType) {
    switch (metaEntryType) {
    case TYPE_CATRS:
    case TYPE_MCATRS:
    case TYPE_EXCISES:
    case TYPE_PUBLISH:
    case TYPE_UNPUBLISH:
    case TYPE_LOCK:
    case TYPE_UNLOCK:
    case TYPE_HIDE:
    case TYPE_SHOW:
    case TYPE_FOLLOW:
    case TYPE_UNFOLLOW:
    case TYPE_PROXY:
      return false;
    default:
      return true;
    }
  }
  
  /**
   * These static checks read the stored status mask from tsiDb.Meta, not the flags of any loaded
   * instance.
   */
  public static final Set<Status> getStatuses(long fqid) {
    return Status.statusMaskToStatuses(tsiDb.Meta.getStatus(fqid));
  }
  
  public static final boolean isPublished(long fqid) {
    return (tsiDb.Meta.getStatus(fqid) & Status.PUBLISHED.getBitmask()) != 0;
  }
  
  public static final boolean isDraft(long fqid) {
    return (tsiDb.Meta.getStatus(fqid) & Status.DRAFT.getBitmask()) != 0;
  }
  
  public static final boolean isHidden(long fqid) {
    return (tsiDb.Meta.getStatus(fqid) & Status.HIDDEN.getBitmask()) != 0;
  }
  
  public static final boolean isLocked(long fqid) {
    return (tsiDb.Meta.getStatus(fqid) & Status.LOCKED.getBitmask()) != 0;
  }
  
  public static final boolean hasStatus(long fqid, Status status) {
    return (tsiDb.Meta.getStatus(fqid) & status.getBitmask()) != 0;
  }
  
  public static final int getAuthor(long fqid)
      throws EntryOutOfRangeException {
    return tsiDb.Meta.getAuthor(fqid);
  }
  
  /**
   * The project goes in the upper 32 bits: fqid(3, 7) is 0x0000000300000007. A negative record id
   * sign-extends over the project bits, so fqid(3, -1) is -1.
   */
  public static final long fqid(int projectId, int entryRecordId) {
    return ( (long) projectId << 32) | (entryRecordId);
  }
  
  /**
   * Masks the low 32 bits back out, undoing fqid.
   */
  public static final int recid(long fqid) {
    return (int) (fqid & 0xffffffffL);
  }
  
  /**
   * Arithmetic shift, so fqid -1 gives project -1.
   */
  public static final int projid(long fqid) {
    return (int) (fqid >> 32);
  }
  
  /**
   * -1 from the lookup means no published version; an out-of-range fqid is treated the same.
   */
  public static final boolean hasPublishedVersion(long fqid) {
    try {
      return tsiDb.Meta.getCurrentPublishedId(fqid) != -1;
    } catch (EntryOutOfRangeException e) {
      return false;
    }
  }
  
  /**
   * Copies into a new list so later changes on either side stay separate; null passes through.
   */
  private static final <T> ArrayList<T> arrayListCopyOrNull(final List<T> list) {
    return (list != null) ? new ArrayList<T>(list) : null;
  }
  
  /**
   * Walks a list of item numbers, prefetching one item ahead so hasNext needs no lookup. Positions
   * with no item yield a syntheticitem placeholder instead of being skipped, so the iterator
   * returns exactly one element per number.
   */
  private final class itemiterator implements Iterator<item> {
    private final Iterator<Integer> itemNumbers;
    private item nextItem = null;
    
    private itemiterator(Iterator<Integer> itemNumbers) {
      this.itemNumbers = itemNumbers;
      // Prefetching here lets hasNext answer correctly before the first next.
      findNext();
    }
    
    private final void findNext() {
      if (itemNumbers.hasNext()) {
        nextItem = entry.this.getItemAt(itemNumbers.next().intValue());
        if (nextItem == null) {
          nextItem = new syntheticitem("");
        }
        return;
      }
      
      if (nextItem != null) {
        nextItem = null;
      }
    }
    
    @Override
    public final boolean hasNext() {
      if (nextItem == null) {
        return false;
      }
      return true;
    }
    
    @Override
    public final item next() {
      if (nextItem == null) {
        throw new NoSuchElementException();
      }

      final item ret = nextItem;
      findNext();
      return ret;
    }
  }
  
  /**
   * Parsed from propertiesEncoding on first getEntryProperties and reused after that.
   */
  private EntryProperties entryProps = null;

  private TsiDbItemRenderer renderer;

  /**
   * Moderation parameters reused when loading the original of a correction, in getAuthorId and
   * getRawEmailHeaderLines.
   */
  private RequestModerationParameters rctx;
  
  /**
   * Custom type string; when non-null it makes getEntryType return -3, and an empty string makes
   * getEntryTypeString call fillMsg first.
   */
  private String opaqueEntryType;
  
  /**
   * Item id the next appendItem will use; -1 means allocate itemMax instead.
   */
  private short itemq;
  /**
   * One past the highest item id handed out so far.
   */
  private short itemMax;
  private short uiIdMax;
  /**
   * Index is an item id, value is the position in msgItems, and -1 marks an id with no item.
   */
  private short[] itemId2itemNumber;
  /**
   * appendItem, appendItemRaw and loadrec replace this list instead of growing it, so read-only
   * views handed out earlier keep their old contents; emptyItems clears it in place.
   */
  private List<item> msgItems;
  /**
   * Union of label ids over all items, filled by updateCategoriesInItems and queried by
   * isCatInEntry.
   */
  private Set<Integer> catHash;
  private List<grammar> appList;
  private List<String> emailHeaderLines;
  private String emailBody;

  /**
   * Buffers; reloadForPreview feeds ocache's data to the journal driver, so ocache must be set
   * first.
   */
  private servio prepend;
  private servio postpend;
  private servio ocache;
  /**
   * Journal driver and date range passed to tsiDb.readRecord by loadrec; set by setParam.
   */
  private dbdriver journalf;
  /**
   * Read options passed to readRecord and tested in place: 1 by isCorrectionsApplied, 8 by
   * includesBody, 0x10 by isRebuilding, 0x40 by includesStrings, 0x80 by isPreview, plus
   * FLAG_PARTIAL through setflag.
   */
  private int readflags;
  private daterange dr;
  
  /**
   * dwikilinks collects name operations from addnameop; owikilinks holds outgoing page links, with
   * owiki_hash keying them to avoid duplicates.
   */
  private List<pagenamehistory> dwikilinks;
  private List<pagenamehistory> owikilinks;
  private Map<String, pagenamehistory> owiki_hash;
  private int readDataSize;
  
  public entrycontext context;

  /**
   * Same defaults for correction and itemq as newEntry.
   */
  private entry() {
    this.correction = -1;
    this.itemq = -1;
  }

  @Override
  public String toString() {
    // Any failure while building the TractionId falls back to the numeric fqid, so toString stays
    // usable in error logs such as the one in loadrec.
    try {
      return getTractionId().toString();
    } catch (Exception e) {
      
    }
    
    return String.valueOf(getFqid());
  }
  
  /**
   * The key joins the target's project and page name; a repeat key replaces the map value, but the
   * list keeps only the first link for that key.
   */
  public void addwikilink(pagenamehistory pn) {
    if (owikilinks == null)
      owikilinks = new ArrayList<pagenamehistory>();
    if (owiki_hash == null)
      owiki_hash = new HashMap<String, pagenamehistory>();
    if (owiki_hash.put(tsiDb.Meta.cvtpagename2triename(
        pagenamehistory.projidFromPageNameId(pn.targetNameId), pn.name), pn) == null)
      owikilinks.add(pn);
  }
  
  /**
   * Table 0 is served from owikilinks once FLAG_WIKILOADED is set; other tables are read again on
   * every call.
   */
  public List<pagenamehistory> getwikilinks(int whichtable) {
    List<pagenamehistory> ret = null;
    
    if ((flags & FLAG_WIKILOADED) != 0 && whichtable == 0) {
      return owikilinks;
    }
    
    long fqid = getFqid();
    journal_entry je = tsiDb.Meta.getJournalEntry(fqid);
    try {
      // On an I/O failure null is returned and the flag stays clear, so the next call for table 0
      // retries.
      ret = tsiDb.Meta.pn.getpagelinks(je, whichtable);
    } catch (IOException e) {
      Debug.logWarning(Debug.entry, e, "Failed to load page links for " + fqid);
      return null;
    }
    
    // Links added through addwikilink before this point are replaced by the stored ones.
    if (whichtable == 0) {
      owikilinks = ret;
      flags |= FLAG_WIKILOADED;
    }
    
    return ret;
  }
  
  public void addnameop(pagenamehistory pn) {
    if (dwikilinks == null)
      dwikilinks = new ArrayList<pagenamehistory>();
    // No de-duplication, unlike addwikilink.
    dwikilinks.add(pn);
  }
  
  public List<pagenamehistory> getnameop() {
    return dwikilinks;
  }
  
  public void setEntryContext(entrycontext context) {
    this.context = context;
  }
  
  /**
   * Restores every record field from a cached snapshot, copying list fields so later changes to
   * this entry's lists do not reach the source. flags is untouched, and catHash must already
   * exist, since labels are added into it rather than into a new set.
   */
  void applyBasicJournalRecordDataFromCache(BasicJournalRecordData source) {
    this.je = source.getJournalEntry();
    this.msgPos = source.getPosition();
    this.msgDateRaw = source.getDateRaw();
    this.correction = source.getCorrection();
    this.grammarmask = source.getGrammarMask();
    this.request = source.getRequest();
    this.userId = source.getUserId();
    this.refId = source.getReferenceId();
    this.numItems = source.getItemCount();
    this.projectId = source.getProjectId();
    this.dist = source.getDistribution();
    this.propertiesEncoding = source.getPropertiesEncoding();

    this.itemMax = source.getItemMax();
    this.uiIdMax = source.getUiIdMax();

    this.msgItems = arrayListCopyOrNull(source.getItems());
    final List<Short> itemIds = source.getItemIdToItemNumber();
    if (itemIds == null) {
      this.itemId2itemNumber = null;
    } else {
      final int len = itemIds.size();
      this.itemId2itemNumber = new short[len];
      // Unboxes each Short into the primitive table used by getItemNumberFromId.
      for (int i = 0; i < len; ++i) {
        itemId2itemNumber[i] = itemIds.get(i);
      }
    }
    this.appList = arrayListCopyOrNull(source.getGrammars());
    this.emailHeaderLines = arrayListCopyOrNull(source.getEmailHeaders());
    this.emailBody = source.getEmailBody();
    this.readflags = source.getReadFlags();
    this.opaqueEntryType = source.getCustomEntryType();
    this.dwikilinks = arrayListCopyOrNull(source.getWikiLinks());
    
    updateCategoriesInItems();
  }
  
  // ==============================================
  // BEGIN: IDENTIFICATION HELPERS
  // ==============================================
  
  public final long getFqid() {
    // An unsaved entry with messageId -1 gets fqid -1 through sign extension.
    return fqid(projectId, messageId);
  }
  
  /**
   * A correction names its original by refId within the same project.
   */
  public final long getOriginalFqid() {
    if (request == TYPE_CORRECTS) {
      return fqid(projectId, refId);
    }
    return getFqid();
  }
  
  public final TsiDbProject getProject() {
    return atoms().getProject(projectId);
  }
  
  public final TsiDbTractionId getOriginalTractionId() {
    if (request == TYPE_CORRECTS) {
      return atoms().getEntryId(getOriginalFqid());
    }
    else {
      return getTractionId();
    }
  }

  /**
   * Computed once and cached until an identifying field changes.
   */
  public TsiDbTractionId getTractionId() {
    if (id == null) {
      id = getInitTractionId();
    }
    return id;
  }
  
  /**
   * Preview entries get a preview id from the fqid and custom type; a correction also passes its
   * original's id.
   */
  private final TsiDbTractionId getInitTractionId() {
    if (isPreview()) {
      if (request == entry.TYPE_CORRECTS) {
        return atoms().getPreviewEntryId(getFqid(), 
            atoms().getEntryId(getOriginalFqid()),
            opaqueEntryType);
      }

      return atoms().getPreviewEntryId(getFqid(), null, opaqueEntryType);
    }
    
    return atoms().getEntryId(getFqid());
  }
  
  public TsiDbTractionId getItemTractionId(item i) {
    return (TsiDbTractionId) getTractionId().getItemId(i.itemId);
  }

  // ==============================================
  // END: IDENTIFICATION HELPERS
  // ==============================================
  
  
  // ==============================================
  // BEGIN: Basic Properties
  // ==============================================
  

  // TODO: Make enum
  public int getEntryType() {
    // Corrections: an excised original gives 4; a requestedId other than refId gives 1; otherwise
    // the correction is classified like its original, 17 for a template, -3 when a custom type
    // string is present, else 0. Codes without a case, such as new, copy or received email, get -3
    // or 0 the same way.
    switch(request) {
    case TYPE_CORRECTS: {
      
      final int origRequest = tsiDb.Meta.getEntryType(getOriginalFqid());
      if (origRequest == entry.TYPE_EXCISES) {
        return 4;
      }

      if (requestedId != refId) {
        return 1;
      }

      if (origRequest == entry.TYPE_TEMPLATE) {
        return 17;
      }
      
      final String typeString = getEntryTypeString();
      if (typeString == null) {
        return 0;
      }
      else {
        return -3;
      }
    }
    case TYPE_CATRS:
      return 2;
    case TYPE_MCATRS:
      return 3;
    case TYPE_EXCISES:
      return 4;
    case TYPE_SENT_EMAIL_NO_COMMENT:
      return 5;
    case TYPE_PUBLISH:
      return 8;
    case TYPE_UNPUBLISH:
      return 9;
    case TYPE_LOCK:
      return 10;
    case TYPE_UNLOCK:
      return 11;
    case TYPE_HIDE:
      return 12;
    case TYPE_SHOW:
      return 13;
    case TYPE_FOLLOW:
      return 14;
    case TYPE_UNFOLLOW:
      return 15;
    case TYPE_PROXY:
      return 16;
    case TYPE_TEMPLATE:
      return 17;
    default:
      final String typeString = getEntryTypeString();
      if (typeString == null) {
        return 0;
      }
      else {
        return -3;
      }
    }
  }
  
  
  public boolean supportsPublish() {
    if (isExcised()) {
      return false;
    }
    
    
    // Allows only the types -3, 0, 1 and 5; excised entries never qualify.
    switch (getEntryType()) {
    case -3:
    case 0:
    case 1:
    case 5:
      return true;
    default:
      return false;
    }
  }
  
  /**
   * Uses the raw request code, so a correction counts as editable whatever its original was.
   */
  public final boolean supportsEdit() {
    return isEditableType(request);
  }
  
  
  // ==============================================
  // END: Basic Properties
  // ==============================================

  
  // ==============================================
  // BEGIN: Lifecycle Properties
  // ==============================================
  
  

  public int getStatus() {
    // Each pair is exclusive: locked or unlocked, hidden or visible, current or historic. Draft or
    // published is added only for visible entries. Example: FLAG_PUBLISH with FLAG_CUR_PUB gives
    // UNLOCKED, VISIBLE, PUBLISHED and CURRENT.
    int ret = 0;
    
    if (isLocked()) {
      ret |= Status.LOCKED.getBitmask();
    } else {
      ret |= Status.UNLOCKED.getBitmask();
    } 
    
    if (isHidden()) {
      ret |= Status.HIDDEN.getBitmask();
    } else {
      ret |= Status.VISIBLE.getBitmask();

      // Hidden trumps draft/published
      if (isDraft()) {
        ret |= Status.DRAFT.getBitmask();
      } else {
        ret |= Status.PUBLISHED.getBitmask();
      }
    }
    
    if (isCurrentDraft() || isCurrentPublished()) {
      ret |= Status.CURRENT.getBitmask();
    } else {
      ret |= Status.HISTORIC.getBitmask();
    }
    
    
    // Erased is added on top of the other bits rather than replacing them.
    if (isExcised()) {
      ret |= Status.ERASED.getBitmask();
    }
    
    return ret;
  }
  
  public boolean hasStatus(Status status) {
    return (getStatus() & status.getBitmask()) != 0;
  }
  

  // ==============================================
  // END: Lifecycle Properties
  // ==============================================
  
  void setJournalPosition(long offset) {
    msgPos = offset;
  }
  
  long getJournalPosition() {
    return msgPos;
  }

  /**
   * Returns a new Date each time, so callers cannot change the stored value.
   */
  public Date getMsgDate() {
    if (msgDateRaw == 0L) {
      return null;
    }
    return new Date(msgDateRaw);
  }
  
  public void setMsgDateRaw(long dtRaw) {
    this.msgDateRaw = dtRaw;
  }
  
  public long getMsgDateRaw() {
    return msgDateRaw;
  }
  
  public int getCorrection() {
    return correction;
  }

  void setCorrection(int ind) { 
    correction = ind;
  }
  
  public int getGrammarMask() {
    return grammarmask;
  }
  
  /**
   * ORs in one bit: bit 3 adds 8. Java uses only the low five bits of the shift, so bit 33 also
   * sets value 2.
   */
  void setGrammarMask(int bit) {
    grammarmask |= (1 << bit);
  }

  void setGrammarMaskAll(int bits) {
    grammarmask =  bits;
  }
  
  public short getProjectId() { 
    return projectId;
  }

  public void setProjectId(int id) { 
    projectId = (short) id;
  }
  
  public int getMessageId() { 
    return messageId;
  }
  
  /**
   * Clears the cached TractionId, which depends on the record number.
   */
  void setMessageId(int id) {
    messageId = id;
    this.id = null;
  }

  public int getRequestedId() {
    return requestedId;
  }

  void setRequestedId(int id) {
    requestedId = id;
  }
  
  public short getRequest() { 
    return request;
  }
  
  public boolean isExcised() { 
    return (flags & FLAG_EXCISED) != 0; 
  }
  
  public void setFlag(int setf) { 
    flags |= setf; 
  }

  /**
   * Also clears FLAG_NOTLOADED, so a later fillMsg will not load the record.
   */
  public void resetFlag()  { 
    flags = 0; 
  }
  
  void setRequest(int type) {
    request = (short) type;
    this.id = null;
  }
  
  public int getUserId() { 
    return userId;
  }
  
  /**
   * A correction reports the author of its original, loaded with read flags 0 under rctx; a failed
   * lookup becomes a TractionRuntimeException.
   */
  public int getAuthorId() {
    if (getRequest() == entry.TYPE_CORRECTS) {
      try {
        return tsiDb.Meta.getEntry(getProjectId(), getRefId(), 0, rctx).getUserId();
      } catch (EntryOutOfRangeException e) {
        Debug.logError(e, "Failed to load the original version of an entry that represented an edit" );
        throw new TractionRuntimeException(e);
      }
    }
    
    return userId;
  }

  void setUserId(int uid) { 
    userId = uid; 
  }
  
  public int getRefId() {
    return refId;
  }

  void setRefId(int id) { 
    refId = id; 
    this.id = null;
  }
  
  String getDist() {
    return dist;
  }

  public void setDist(String d) { 
    dist = d; 
  }
  
  String getPropertiesEncoding() {
    // Loading first makes the stored encoding available rather than a pre-load value.
    fillMsg();
    Debug.entry.println("getProperties returns ", propertiesEncoding);    
    return propertiesEncoding;
  }
  
  @VisibleForTesting
  public void setPropertiesEncoding(String encoding) {
    if(encoding == null) {
      propertiesEncoding = null;
    } else {
      // Interning makes equal encodings share one String instance.
      propertiesEncoding = encoding.intern();
    }
  }
  
  public boolean hasEmailHeaders() {
    // A correction counts only if its original's stored request is an email type; the header check
    // then goes through getRawEmailHeaderLines, which can borrow the original's headers.
    switch(request) {
    case TYPE_CORRECTS:
      final long original = getOriginalFqid();
      final journal_entry je = tsiDb.Meta.getJournalEntry(original);
      switch (je.request) {
      case TYPE_RECV_EMAIL:
      case TYPE_SENT_EMAIL_WITH_COMMENT:
      case TYPE_SENT_EMAIL_NO_COMMENT:
        return !getRawEmailHeaderLines().isEmpty();

      default:
        return false;
      }
    case TYPE_RECV_EMAIL:
    case TYPE_SENT_EMAIL_WITH_COMMENT:
    case TYPE_SENT_EMAIL_NO_COMMENT:
      return !getRawEmailHeaderLines().isEmpty();
    }
    
    return false;
  }
  
  public void addEmailHeader(String headerLine) {
    if (emailHeaderLines == null) {
      emailHeaderLines = new ArrayList<String>();
    }
    
    emailHeaderLines.add(headerLine);
  }
  
  /**
   * Loads the record, then, if no headers were read, a correction borrows its original's headers
   * (empty if the original cannot be loaded) and other entries use an empty list. The result is
   * cached in the field and returned as an immutable copy.
   */
  public final ImmutableList<String> getRawEmailHeaderLines() {
    fillMsg();
    
    if (emailHeaderLines == null) {
      if(request == entry.TYPE_CORRECTS) {
        final long originalFqid = getOriginalFqid();
        
        try {
          emailHeaderLines = entry.getEntry(originalFqid, 0, rctx)
              .getRawEmailHeaderLines();
        } catch (EntryOutOfRangeException e) {
          // Can't re-load the original for an email edit
          Debug.logError(e, "Can't find original version of " + getOriginalTractionId());
          emailHeaderLines = ImmutableList.of();
        }
      }
      else {
        emailHeaderLines = new ArrayList<String>();
      }
    }
    
    return ImmutableList.copyOf(emailHeaderLines);
  }
  
  void setEmailBody(String body) {
    this.emailBody = body;
  }
  
  String getEmailBody() {
    fillMsg();
    return this.emailBody;
  }

  /**
   * Returns the live field without loading, so it may be null.
   */
  public List<String> getRawEmailHeaderLinesForRebuildOrCache() {
    return emailHeaderLines;
  }
  

  void initPrepend() {
    this.prepend = new servio();
  }

  void initPostpend() {
    this.postpend = new servio();
  }

  servio getPrepend() { return prepend; }
  servio getPostpend() { return postpend; }

  
  void initOcache() {
    this.ocache = new servio();
  }
  
  /**
   * After this, reloadForPreview cannot run until initOcache is called again.
   */
  void emptyOcache() {
    this.ocache = null;
  }
  
  servio getOcache() {
    return this.ocache;
  }

  List<grammar> getAppList() {
    fillMsg();
    return this.appList;
  }
  
  short getItemMax() {
    fillMsg();
    return this.itemMax;
  }

  void setItemMax(int val) {
    this.itemMax = (short) val;
  }

  public short getUiIdMax() {
    fillMsg();
    return this.uiIdMax;
  }

  public void setUiIdMax(int id) {
    this.uiIdMax = (short) id;
  }
  
  
  /**
   * Read-only view of the current list; items appended later land in a replacement list this view
   * does not show.
   */
  public List<item> itemsForSdkEntry() {
    fillMsg();
    return Collections.unmodifiableList(msgItems);
  }
  
  public Iterator<item> itemIteratorForSdkEntry() {
    return itemsForSdkEntry().iterator();
  }
  
  
  /**
   * Converts ids to item numbers, dropping ids with no item, and puts item number 0 first when
   * forced and id 0 is absent. Example: ids {2, 5}, id 2 at number 1, id 5 unmapped, forced:
   * numbers [0, 1].
   */
  public Iterator<item> itemIteratorForSdkEntryByIds(
      final Set<Integer> matchingItemIds, final boolean forceIncludeTitleItem) {
    final List<Integer> itemNumbers = new ArrayList<Integer>();
    Integer titleNumber = 0;
    if (forceIncludeTitleItem && !matchingItemIds.contains(titleNumber)) {
      itemNumbers.add(titleNumber);
    }
    for (Integer id : matchingItemIds) {
      final int num = getItemNumberFromId(id);
      if (num >= 0) {
        itemNumbers.add(num);
      }
    }
    
    return this.new itemiterator(itemNumbers.iterator());
  }
  
  /**
   * Length of the id table, including slots holding -1.
   */
  synchronized int getNumItemIds() {
    fillMsg();
    return itemId2itemNumber.length;
  }

  /**
   * -1 when no item sits at that number.
   */
  public final short itemNum2itemId(int n) {
    fillMsg();
    final item i = getItemAt(n);
    return (i == null) ? -1 : i.itemId;
  }
  
  /**
   * Out-of-range ids return -1 instead of throwing.
   */
  public final synchronized short getItemNumberFromId(int n) {
    fillMsg();
    if (n >= 0 && n < itemId2itemNumber.length) {
      return itemId2itemNumber[n];
    } else {
      return -1;
    }
  }
  
  /**
   * No bounds check; callers must have grown the table with resizeItem.
   */
  synchronized void setItemId(int i, int val) {
    itemId2itemNumber[i] = (short) val;
  }
  
  
  // Grows the item id table in ALLOCSIZE steps until requiredIndex fits
  synchronized void resizeItem(int requiredIndex) {
    int size = itemId2itemNumber.length;
    
    // New slots are filled with -1 so unassigned ids read as absent.
    while (requiredIndex >= size) {
      int i;
      short[] newArray;
      
      int oldSize = size;      
      size += ALLOCSIZE;
      newArray = new short[size];
      
      System.arraycopy(itemId2itemNumber, 0, newArray, 0, oldSize);
      itemId2itemNumber = newArray;
      
      for (i = oldSize; i < size; ++i) {
        itemId2itemNumber[i] = -1;
      }
    }
  }
  
  /**
   * Ordered by item position in msgItems.
   */
  public SequencedSet<Integer> getItemIds() {
    fillMsg();
    
    final LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
    
    for (item itm : msgItems) {
      ids.add((int) itm.itemId);
    }
    
    return ids;
  }

  // TODO: Optimize
  public boolean hasItemId(int itemId) {
    // Id 0 is reported present without loading the record.
    if (itemId == 0) {
      return true;
    }
    
    fillMsg();
    
    if (getItemNumberFromId(itemId) >= 0) {
      return true;
    }
    
    return false;
  }
  

  List<Short> getItemIdsToItemNumbersInternal() {
    fillMsg();
    final List<Short> ret = new ArrayList<Short>(itemId2itemNumber.length);
    for (short itemNumber : itemId2itemNumber) {
      ret.add(itemNumber);
    }
    return ret;
  }

  
  synchronized Iterable<item> getItemElements() {
    fillMsg();
    return Collections.unmodifiableList(msgItems);
  }
  
  /**
   * Ids are looked up lazily as the result is iterated; an unknown id maps to number -1, which
   * getItemAt turns into null.
   */
  synchronized Iterable<item> getItemElements(Iterable<Integer> ids) {
    if (ids == null) {
      return getItemElements();
    }
    return Iterables.transform(ids, this::getItemId);
  }

  void setNumItems(int ni) {
    this.numItems = (short) ni;
  }
  
  public synchronized short getNumItems() {
    return numItems;
  }
  
  
  synchronized int getSizeNumItems() {
    fillMsg();
    return msgItems.size();
  }
  

  // TODO: Break usage of this into other methods
  public synchronized item getItemId(int id) {
    fillMsg();
    return getItemAt(getItemNumberFromId(id));
  }
 
  /**
   * Unlike getItemId, also rejects numbers at or beyond numItems.
   */
  synchronized item getItemByIdOrNone(int id) {
    fillMsg();
    int number = getItemNumberFromId(id);
    if (number >= 0 && number < getNumItems()) {
      return getItemAt(number);
    } 
    return null;
  }
  
  /**
   * No loading and no catching: a bad number throws IndexOutOfBoundsException.
   */
  final synchronized item getRawItemAt(int number) {
    return msgItems.get(number);
  }
  
  /**
   * A bad number gives null, logged only when entry debugging is enabled.
   */
  public synchronized item getItemAt(int number) {
    fillMsg();
    
    try {
      return getRawItemAt(number);
    } catch (IndexOutOfBoundsException e) {
      if (Debug.entry.enabled()) {
        Debug.logInfo(Debug.entry, e, "Attempted to access item number " + number + " in " + this);
      }
      return null;
    }
  }
 
  /**
   * Keeps any rctx set by getEntry. The context is created before setRenderer because the renderer
   * is built with it.
   */
  public final void initForSdk(JournalRequest_ jreq) {
    if (rctx == null) {
      rctx = jreq.getRequestModerationParameters();
    }
    
    setEntryContext(new entrycontext(jreq));
    setParam(Entry_.journalFd(jreq.ctx), daterange.createDefaultInstance(jreq));
    
    setRenderer(jreq);
  }
  
  public void setRenderer(JournalRequest_ jreq) {
    if (jreq == null) {
      setRendererClassic();
    } else {
      setRendererJournalRequest(jreq);
    }
  }
  
  /**
   * Used when no request is available; the mode comes from getClassicRenderer.
   */
  private final void setRendererClassic() {
    Debug.logWarning("entry.setRenderer: no JournalRequest_");
    renderer = new TsiDbItemRenderer(getClassicRenderer(),
        this, context, null, null);    
  }
  
  /**
   * Mode 1 when FLAG_PARTIAL is clear in readflags, mode 2 when it is set.
   */
  private final int getClassicRenderer() {
    if ((getflags() & entry.FLAG_PARTIAL) == 0) {
      return 1;     
    } else {
      return 2;
    }
  }
  
  /**
   * textedit and htmledit use mode 1 and set the edit format on context, which must exist;
   * fulltext uses mode 3; any other name, including null, uses mode 2. FLAG_PARTIAL is set only in
   * that last case.
   */
  private final void setRendererJournalRequest(final JournalRequest_ jreq) {
    final String name = jreq.getRenderer();
    final TokenRendererSet renderers = ConfigurationManager.getTokenFactory().getSet(name, jreq);
    switch (name) {
    case "textedit":
      renderer = new TsiDbItemRenderer(1,
          this, context, renderers, jreq);
      context.editContentFormat = NewContentEntry.ContentFormat.TEXT;    
      setflag(FLAG_PARTIAL, false);
      return;
    case "htmledit":
      renderer = new TsiDbItemRenderer(1,
          this, context, renderers, jreq);
      context.editContentFormat = NewContentEntry.ContentFormat.HTML;    
      setflag(FLAG_PARTIAL, false);
      return;
    case "fulltext":
      renderer = new TsiDbItemRenderer(3,
          this, context, renderers, jreq);
      setflag(FLAG_PARTIAL, false);
      return;
    case null, default:
      renderer = new TsiDbItemRenderer(2,
          this, context, renderers, jreq);
      setflag(FLAG_PARTIAL, true);
    }
  }
  
  TsiDbItemRenderer getOrSetRenderer() {
    return getOrSetRenderer(null);
  }
  
  /**
   * Builds the renderer on first use only; with no request this takes the classic path.
   */
  TsiDbItemRenderer getOrSetRenderer(JournalRequest_ jreq) {
    if (renderer == null) {
      setRenderer(jreq);
    }
    
    return renderer;
  }

  TsiDbItemRenderer getFulltextRenderer() {
    return getFulltextRenderer(null);
  }
  
  /**
   * A new renderer each call, not stored in the renderer field.
   */
  TsiDbItemRenderer getFulltextRenderer(JournalRequest_ jreq) {
    return new TsiDbItemRenderer(3,
        this, context, ConfigurationManager.getTokenFactory().getSet("fulltext", null), jreq);
  }
  

  /**
   * Clears the list in place but leaves the id table and itemMax, so ids are not reused.
   */
  synchronized void emptyItems() {
    this.msgItems.clear();
    this.numItems = 0;
  }
  
  /**
   * Adds the item without assigning an id or updating the id table.
   */
  public synchronized void appendItemRaw(item it) {
    ArrayList<item> newItems = new ArrayList<item>(msgItems);
    newItems.add(it);
    msgItems = newItems;
    this.numItems = (short) msgItems.size();
  }
  
  /**
   * Gives the item id itemq, or a fresh itemMax id when itemq is -1, and records its position.
   * Example: itemMax 3, itemq -1, three items: the item gets id 3, itemMax becomes 4, table[3] =
   * 3. An itemq of 7 with itemMax 3 raises itemMax to 8.
   */
  synchronized void appendItem(item it) {
    final int pos = msgItems.size();
    this.numItems = (short) pos;
    
    if(itemq < 0) {
      itemq = itemMax++;
    } else if(itemq >= itemMax) {
      itemMax = (short)(itemq + 1);
    }
    
    it.itemId = itemq;
    
    ArrayList<item> newItems = new ArrayList<item>(msgItems);
    newItems.add(it);
    msgItems = newItems;

    this.numItems = (short) msgItems.size();
    
    resizeItem(itemMax - 1);
    itemId2itemNumber[itemq] = (short) pos;
    
    // Resetting makes the following append allocate a fresh id unless setItemQ runs again.
    itemq = -1;
  }
  
  /**
   * Replaces the list rather than adding to it, so a list returned earlier by getAppList is not
   * changed.
   */
  void addMeta(grammar g) {
    ArrayList<grammar> newList;
    if (appList == null) {
      newList = new ArrayList<grammar>();
    } else {
      newList = new ArrayList<grammar>(appList);
    }
    
    newList.add(g);
    
    appList = newList;
  }
  
  /**
   * Only adds ids; labels removed from items stay in catHash until loadrec builds a new set.
   */
  void updateCategoriesInItems() {
    for (item i : msgItems) {
      catHash.addAll(i.getLabelIds());
    }
  }
  
  public boolean isCatInEntry(int labelNameId) {
    fillMsg();
    return catHash.contains(labelNameId);
  }
  
  void setItemQ(int i) {
    this.itemq = (short) i;
    
    // If itemq is valid, then prepare it.  Otherwise, it is either EOF (-1)
    // or the "next item ID".
    if (this.itemq >= 0 && this.itemq < this.itemMax)  {
      // If an item already holds the requested id, it moves to a fresh id so the next appendItem
      // can take the requested one. Example: itemMax 4, table[1] = 0: the item at position 0 gets
      // id 4, itemMax becomes 5, table[1] becomes -1.
      this.resizeItem(this.itemq);
      if (this.itemId2itemNumber[this.itemq] >= 0) {
        short s = this.itemMax++;
        this.resizeItem(s);
        this.itemId2itemNumber[s] = this.itemId2itemNumber[this.itemq];
        this.msgItems.get(this.itemId2itemNumber[s]).itemId = s;
        this.itemId2itemNumber[this.itemq] = -1;
      }
    }
  }
  
  public boolean isCorrectionsApplied() {
    return (readflags & 1) != 0;
  }
  
  boolean isRebuilding() {
    return (readflags & 0x10) != 0;
  }
  
  
  public boolean includesStrings() {
    return (readflags & 0x40) == 0;
  }
  
  public boolean includesBody() {
    return (readflags & 8) == 0;
  }
  
  public final entry getEntryWithBodyAndStrings(JournalRequest_ jreq) {
    // Clears the two exclusion bits tested by includesStrings and includesBody and loads a fresh
    // entry; this instance is unchanged, and null is returned on failure.
    int newReadFlags = readflags
        & ~(0x40 | 8);
    long fqid = getFqid();

    try {
      return Entry_.getEntry(fqid, newReadFlags, jreq);
    } catch (EntryOutOfRangeException e) {
      Debug.logError(e, "Failed to reload entry " + fqid);
      return null;
    }
  }
  
  /**
   * Returns the recategorization summary data
   * for a given recategorization entry.
   */
  public final RecatSummary getReclassificationSummary(Context_ ctx, JournalRequest_ mainJRequest) {
    RecatSummary summary;

    switch (getEntryType()) {
    case 2:
      summary = new SingleRecatSummary(ctx, mainJRequest, this);
      break;
    case 3:
      summary = new MultiRecatSummary(ctx, mainJRequest, this);
      break;
    default:
      // Other types get a self summary only when bit 1 of readflags is clear; otherwise the result
      // is null.
      summary = ((readflags & 1) == 0) ?  new SelfRecatSummary(ctx, mainJRequest, this) : null;
    }

    return summary;
  }
  
  /**
   * True when there is no summary or no target is both readable and not excised. Targets failing
   * the read check are skipped, and targets that fail to load are logged and skipped too; each is
   * loaded with read flags 71.
   */
  public final boolean isRecassificationWithNoVisibleTargets(Context_ ctx, JournalRequest_ jreq) {
    if (!this.isReclassification()) {
      return false;
    }

    ReclassificationSummary recatSummary = this.getReclassificationSummary(ctx, jreq);
    if (recatSummary == null) {
      return true;
    }
    
    for (TractionId recatTarget : recatSummary.getTargetIds()) {
      if (!ctx.getSecurityManager().checkReadInModeQ(recatTarget)) {
        continue;
      }
      
      try {
        entry targetEntry =
            entry.getEntry(recatTarget.getFqid(), 71, jreq);

        if (targetEntry.isExcised() == false) {
          return false;
        }
      } catch (Exception e) {
        Debug.logWarning(Debug.entry, e, "Failed to load reclassification target " + recatTarget);
      } 
    }
    
    return true;
  }
  
  public void setParam(dbdriver journal, daterange range) {
    journalf = journal;
    dr = range;
  }
  
  public synchronized void fillMsg() {
    // The flag is cleared before loading, so nested fillMsg calls during readRecord do not load
    // again, and a failed read is not retried. The method is synchronized, so concurrent callers
    // load at most once.
    if ((flags & FLAG_NOTLOADED) != 0) {
      flags &= ~FLAG_NOTLOADED;
      loadrec();
    }
  }
  
  final BasicJournalRecordData createDataForCache() {
    journal_entry currentJe = je;
    if (currentJe == null) {
      return null;
    }
    return currentJe.createCachedJournalRecordData(this);
  }
  
  /**
   * Points the driver at the cached output, marks the entry as a preview and restarts item ids at
   * 0 before loading; the finally block detaches the driver even when loading throws.
   */
  final void reloadForPreview(dbdriver useJournal) throws IOException {
    useJournal.baf.setfilbuf(ocache.getData());
    this.readflags |= 0x80;
    this.journalf = useJournal;
    this.itemMax = 0;
    
    try {
      loadrec();
    } finally {
      this.journalf = null;
    }
  }
  
  /**
   * Resets the item structures, then reads the record into this entry. Afterwards readflags and
   * any non-zero date are put back, so whatever readRecord wrote there is discarded; a zero date
   * keeps the value read. An IOException is logged, leaving the entry with whatever was read.
   */
  void loadrec() {
    // TODO: Revisit this
    this.itemId2itemNumber = new short[1];
    this.itemId2itemNumber[0] = -1;
    this.msgItems = new ArrayList<item>();
    this.numItems = 0;
    this.catHash = new HashSet<Integer>();
    
    try {
      long dtRaw = this.msgDateRaw;
      int rf = this.readflags;
      tsiDb.readRecord(this, rf, this.dr, this.journalf);
      numItems = (short) msgItems.size();
      if (dtRaw != 0)
        this.msgDateRaw = dtRaw;
      this.readflags = rf;
    } catch (IOException e) {
      Debug.logError(e, "Failed to read the entry " + this);
    }
  }
  
  /**
   * Returns readflags, not the status flags field.
   */
  public int getflags() {
    return this.readflags;
  }
  
  public void setflag(int flag, boolean enable) {
    if (enable) {
      readflags |= flag;
    } else {
      readflags &= ~flag;
    }
  }
  
  /**
   * Two fqids match when equal or when they share an original; different projects never match, and
   * previews compare through isPreviewFor. Example: a correction (1, 9) with refId 4 matches (1,
   * 4). A failed lookup of either original gives false.
   */
  public boolean isSameEntryAs(long otherFqid, boolean inRebuild) {
    long fqid = getFqid();
        
    if (fqid == otherFqid) {
      return true;
    }
    
    // This.entry and eid must be in the same project;
    // otherwise, we always return false
    if (projectId != projid(otherFqid)) {
      return false;
    }
    
    if (isPreview()) {
      return isPreviewFor(otherFqid);
    }
    
    // Determine if this.entry and eid are different
    // versions of the same entry.
    
    // For all of this to work, we rely on safely being able to determine
    // the original version of this.entry and eid unless we are in a rebuild
    // (that is, where things aren't wired up yet).
    long originalFqid;
    if (inRebuild) {
      if (this.request == entry.TYPE_CORRECTS) {
        originalFqid = fqid(projectId, refId);
      }
      else {
        originalFqid = fqid;
      }
    }
    else {
      try {
        originalFqid = tsiDb.Meta.findOriginal(fqid);
      } catch (EntryOutOfRangeException e) {
        Debug.logWarning(Debug.entry, e, "isSameEntry unable to look up original FQID for " + fqid);
        return false;
      }
    }
    if (originalFqid == otherFqid) {
      return true;
    }
        
    long otherOriginalFqid;
    try {
      otherOriginalFqid = tsiDb.Meta.findOriginal(otherFqid);
    } catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.entry, e, "isSameEntry unable to look up original FQID for (other) " + otherFqid);
      return false;
    }
    
    if (originalFqid == otherOriginalFqid) {
      return true;
    }
    
    return false;
  }
  
  /**
   * A correction links to its original, so all versions share one URL.
   */
  public final String getSingleEntryURL(URLgen urlgen) {
    if (urlgen == null) {
      return null;
    }
    
    if (this.getRequest() == entry.TYPE_CORRECTS) {
      return urlgen.singleEntry(getOriginalTractionId());        
    } else {
      return urlgen.singleEntry(getTractionId());
    }
  }
  
  public final EntryProperties getEntryProperties() {
    if (entryProps == null) {
      String usePropertiesEncoding;
      // Excised entries always use default properties.
      if(isExcised()) {
        usePropertiesEncoding = null;
      } else {
        usePropertiesEncoding = getPropertiesEncoding();
      }
      Debug.entry.println("getEntryProperties: properties = ", usePropertiesEncoding, " -> ", entryProps);
      entryProps = EntryProperties.loadEntryProperties(usePropertiesEncoding);
    }
    
    return entryProps;
  }

  /**
   * Caches the object and stores its encoding, keeping the two consistent for later
   * getPropertiesEncoding calls.
   */
  public void setEntryProperties(EntryProperties entryProps) {
    this.entryProps = entryProps;
    
    // Always set the properties encoding; default properties are stored as null
    if(this.entryProps == null) {
      setPropertiesEncoding(null);
    } else {
      if(!this.entryProps.isDefault()) {
        String encoding = EntryProperties.saveEntryProperties(this.entryProps); 
        setPropertiesEncoding(encoding);
      } else {
        setPropertiesEncoding(null);
      }
    }
    Debug.entry.println("New entry properties ", entryProps, " -> ", getPropertiesEncoding());
  }
  
  void setJe(journal_entry journalEntry) {
    je = journalEntry;
  }
  
  void setReadDataSize(int readDataSize) {
    this.readDataSize = readDataSize;
  }
  
  int getReadDataSize() {
    return this.readDataSize;
  }

  public boolean isLocked() {
    return (flags & FLAG_LOCKED) != 0;
  }

  public boolean isHidden() {
    return (flags & FLAG_HIDDEN) != 0;
  }

  public boolean isPublished() {
    return (flags & FLAG_PUBLISH) != 0;
  }
  
  public boolean isDraft() {
    // True only when neither published nor hidden.
    return (flags & FLAG_PUBLISH) == 0 ? !isHidden() : false;
  }
  
  public boolean isCurrentDraft() {
    return (flags & FLAG_CUR_DRAFT) != 0;
  }
  
  public boolean isCurrentPublished() {
    return (flags & FLAG_CUR_PUB) != 0;
  }
  
  public final boolean isReclassification() {
    switch (this.getRequest()) {
    case entry.TYPE_CATRS:
    case entry.TYPE_MCATRS:
      return true;
    default:
      return false;
    }
  }
  
  public String getEntryTypeString() {
    // An empty string triggers a load, after which the loaded value is returned; null is returned
    // without loading.
    if (opaqueEntryType != null && opaqueEntryType.isEmpty()) {
      fillMsg();
    }
    return opaqueEntryType;
  }
  
  public void setEntryTypeString(String val) {
    this.opaqueEntryType = val;
  }
  
  /**
   * Returns a live view: every method reads the entry's current fields at call time.
   */
  public IndexEntryType.ClassifyEntryData getClassifyEntryData() {
    return new IndexEntryType.ClassifyEntryData() {
      
      @Override
      public final int getJournalRecordType() {
        if (isOriginal()) {
          return entry.getJournalRecordTypeForIndexEntryType(getFqid(), getCustomEntryType());
        } else {
          // For a correction, the record type comes from the original looked up through meta().
          return entry.getJournalRecordTypeForIndexEntryType(meta().getOriginal(
              entry.this.getOriginalFqid()), getCustomEntryType());
        }
      }

      @Override
      public final boolean isOriginal() {
        return entry.this.getRequest() != entry.TYPE_CORRECTS;
      }
      
      @Override
      public final String getCustomEntryType() {
        return entry.this.getEntryTypeString();
      }
      
      @Override
      public final boolean isEmailReplyToEntry() {
        // True when some grammar has verb 5 and a misc value equal to this project's
        // "response:replies" index.
        final int respid = tsiDb.Meta.findIndex(1, this.getProjectId(), "response:replies");
        final List<grammar> apps = entry.this.getAppList();
        
        if (apps == null) {
          return false;
        }
        
        for (grammar g : apps) {
          if (g.getVerb() != 5 || g.getMisc() != respid) {
            continue;
          }
          
          return true;
        }
        
        return false;
      }
      
      @Override
      public final boolean hasNames() {
        if(CollectionsUtil.isNullOrEmpty(entry.this.getnameop())) {
          return false;
        }
        return true;
      }

      @Override
      public final boolean hasOutgoingCustomReference(final String referenceTypeName) {
        // Same test as isEmailReplyToEntry, with the caller's reference type name.
        final int respid = tsiDb.Meta.findIndex(1, this.getProjectId(), referenceTypeName);
        final List<grammar> apps = entry.this.getAppList();
        
        if (apps == null) {
          return false;
        }
        
        for (grammar g : apps) {
          if (g.getVerb() != 5 || g.getMisc() != respid) {
            continue;
          }
          
          return true;
        }
        
        return false;     
      }
      
      @Override
      public final boolean hasOutgoingCommentsOrTrackbacksReference() {
        
        final List<grammar> apps = entry.this.getAppList();
        
        if (apps == null) {
          return false;
        }
        
        // Matches grammars whose verb is 11 or 8.
        for (grammar g : apps) {
          int verb = g.getVerb();
          if (verb != 11 &&
              verb != 8) {
            continue;
          }
  
          return true;
        }
        
        return false;      
      }
      
      @Override
      public final int getProjectId() {
        return projectId;
      }
      
      @Override
      public final int getEntryId() {
        return messageId;
      }
      
      @Override
      public final long getFqid() {
        return entry.fqid(getProjectId(), getEntryId());
      }
      
      @Override
      public final String toString() {
        return projectId + " " + messageId + " (" + getFqid() + ")";
      }

      @Override
      public final String getEntryPropertyValue(String name) {
       return entry.this.getEntryProperties().getProperty(name);
      }

    };
  }


  /**
   * Null when excised or when no item carries an attachment encoding.
   */
  public final AttachRec getAttachmentInflator() {
    final String inflator = getInflator(Inflator.Type.ATTACHMENT);
    if (inflator == null) {
      return null;
    }
    
    return AttachRec.inflate(inflator);
  }

  private final String getInflator(final Inflator.Type type) {
    if (this.isExcised()) {
      return null;
    }

    this.fillMsg();
    // Walks items from last to first, so the most recently added matching inflator wins.
    for (final item itm : Lists.reverse(this.msgItems)) {
      if (Inflator.getEncodingType(itm.inflator) == type) {
        return itm.inflator;
      }
    }
    return null;
  }

  /**
   * Ids with no item in range are ignored; catHash is not updated here.
   */
  final void addCat(int itemId, int catId) {
    item it = getItemByIdOrNone(itemId);
    if (it != null) {
      it.addCat(catId);
    }
  }
  
  final void remCat(int itemId, int catId) {
    item it = getItemByIdOrNone(itemId);
    if (it != null) {
      it.remCat(catId);
    }
  }

  public final entry reloadExact(JournalRequest_ newJreq) {
    int newReadFlags = this.readflags;
    
    // Clears bits 1 and 2 and sets bit 4 before reloading a fresh entry; a lookup failure becomes
    // an unchecked exception.
    newReadFlags &= ~3;
  
    newReadFlags |= 4;
  
    try {
      return getEntry(getFqid(), newReadFlags, newJreq);
    } catch (EntryOutOfRangeException e) {
      throw new TractionRuntimeException("", e);
    }
  }

  public final TsiDbEntryInfo createEntryInfo() {
    return new TsiDbEntryInfo(this);
  }

  public final entry getCorrectedEntry(int flags, JournalRequest_ jreq) {
    try {
      // Loads the original with read flags 8, the bit includesBody treats as excluding the body.
      return Entry_.getEntry(getOriginalFqid(), 8, jreq);
    } catch (EntryOutOfRangeException e) {
      throw new TractionRuntimeException("Loading original entry should not fail", e);
    }
  }
  
  public final boolean isPreview() {
    // Bit 0x80, set by reloadForPreview.
    if ((this.readflags & 0x80) == 0) {
      return false;
    }
    return true;
  }
  
  public boolean isPreviewFor(long otherFqid) {
    // TODO: Cache
    if (isPreview()) {
      // A preview matches its own fqid or its original's.
      if ((getFqid() == otherFqid || getOriginalFqid() == otherFqid)) {
        return true;
      }
    }
    
    return false;
  }
}
