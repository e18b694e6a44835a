/*
 * Read-only view of one journal entry backed by a JPA entity, answering status, item, label,
 * page-name, reclassification, attachment and property questions for the journal layer. Each
 * instance is keyed by its fqid, which alone decides equality. It is either pinned to an exact
 * version or warped to the latest one, which decides how the entity is loaded and which DbEntry
 * getEntry builds. Questions about sibling versions go through a DbEntry.JpaEntrySet created
 * lazily and cached per instance. Repository lookups go through DbEngine's current query or
 * transaction manager.
 */
package core.traction.db;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbPageName;
import core.traction.db.atom.DbTractionId;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaBaseProperty;
import core.traction.db.jpa.JpaBasePropertyValue;
import core.traction.db.jpa.JpaEmailHeader;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaObjectLabel;
import core.traction.db.jpa.JpaReference;
import core.traction.db.jpa.JpaTractionObject;
import core.traction.db.manager.VersionManager;
import core.traction.db.record.processor.DbMultiReclassifyRecordProcessor;
import core.traction.db.record.processor.DbSingleReclassifyRecordProcessor;
import core.traction.db.sdk.DbEntry;
import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.ReferenceInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.content.token.RelationshipToken;
import core.traction.journal.content.token.Token;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.edit.NewRelationship_;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.search.NativeFulltextQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.EntryProperties;
import tsi.eval.MatchItem;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;
import tsi.view.URLspec;

public class DbEntryInfo
extends AbstractEntryInfo<DbJournalInfo, DbEntry, JpaEntry, JpaItem, DbTractionId, DbPageName, DbAtomFactory>
{
  /**
   * Base-property names on a reclassify reference whose values are label IDs stored as strings;
   * getReclassificationInfo indexes this array by position.
   */
  public final static String[] REFERENCE_LABEL_ID_PROPERTY_NAMES = {
    "labels_added",
    "labels_removed"
  };

  /**
   * Fixed at construction. It picks the latest-version lookup in getJpaEntry and DbEntry.newLatest
   * over newExact in getEntry.
   */
  private final boolean warpedToLatest;

  /**
   * Null until entrySet() first builds it. getEntryUpdated hands it to the instance it creates, so
   * both share one set.
   */
  private DbEntry.JpaEntrySet entrySet_;


  /**
   * When warped, the version manager supplies the latest version for fqid. Otherwise fqid is
   * turned into an entry ID by the current journal's atom factory and that exact entry is loaded.
   */
  protected final static JpaEntry getJpaEntry(long fqid, boolean warpedToLatest) {
    if (warpedToLatest) {
        return DbEngine.getRepositoryQueryManager().getVersionManager().getLatestEntry(fqid);
    } else {
        return DbEngine.getRepositoryQueryManager().getEntryManager().getEntry(
          DbEngine.getCurrentDbJournalInfo().atoms().getEntryId(fqid)
        );
    }
  }


  public DbEntryInfo(long fqid, boolean warpedToLatest) {
    // Keeps the caller's fqid rather than re-deriving it from the loaded entity.
    this(getJpaEntry(fqid, warpedToLatest), fqid, warpedToLatest);
  }


  public DbEntryInfo(JpaEntry jpaEntry, boolean warpedToLatest) {
    // The fqid is derived from the entity's own traction ID, so the view is keyed by the version
    // passed in.
    this(jpaEntry, jpaEntry.getTractionId().toTractionId().getFqid(), warpedToLatest);
  }


  private DbEntryInfo(JpaEntry jpaEntry, long fqid, boolean warpedToLatest) {
    super(jpaEntry, fqid);
    this.warpedToLatest = warpedToLatest;
  }


  @Override
  public final boolean equals(Object other) {
    // Only fqid is compared, so a warped and a non-warped view of the same fqid are equal.
    if (other == null) {
        return false;
    }

    if (other instanceof DbEntryInfo) {
        return ((DbEntryInfo)other).getFqid() == getFqid();
    }

    return false;
  }


  @Override
  public final int hashCode() {
    // Hashes the same fqid that equals compares, keeping the two consistent.
    return Long.valueOf(fqid).hashCode();
  }


  @Override
  public final DbJournalInfo getJournalInfo() {
    return DbEngine.getCurrentDbJournalInfo();
  }


  @Override
  public final DbTractionId getTractionId() {
    // Converts the entity's stored ID on every call; nothing is cached.
    return entryObj.getTractionId().toTractionId();
  }


  @Override
  public final DbTractionId getOriginalTractionId() {
    // Type 1 entries report the ID of the first version in their entry set; all other types report
    // their own ID.
    if (this.getType() == 1) {
        return entrySet().getOriginal().getTractionId().toTractionId();
    } else {
        return getTractionId();
    }
  }


  public final boolean isErased() {
    return entryObj.isErased();
  }


  public final boolean isWarpedToLatest() {
    return warpedToLatest;
  }


  public final int getType() {
    return entryObj.getEntryType();
  }


  public final boolean hasUnpublishedParent(JournalRequest_ jreq) {
    // TODO Needs real implementation.
    Debug.rdb.println("Need real implementation someday for DbEntryInfo::hasUnpublishedParent. Returning false for now.");
    return false;
  }


  public final int getAuthorId() {
    return entryObj.getAuthor().getUserId();
  }


  public final boolean isDraft() {
    // A hidden unpublished entry is neither a draft nor published by these two methods.
    return !entryObj.isPublished() && !isHidden();
  }


  public final boolean isPublished() {
    return entryObj.isPublished();
  }

  
  public boolean isHidden() {
    return entryObj.isHidden();
  }


  public final boolean isVisible() {
    return !entryObj.isHidden();
  }


  public final boolean isCurrentDraft() {
    // Compares this entity with the newest draft in the version set, so older drafts give false.
    return entryObj.equals(entrySet().getLatestDraft());
  }


  public final boolean isCurrentPublished() {
    return entryObj.equals(entrySet().getLatestPublished());
  }


  public final boolean hasPublishedVersion() {
    // The version set is only built when this version is itself unpublished.
    if (entryObj.isPublished()) {
      return true;
    }

    return entrySet().getLatestPublished() != null;
  }


  public final boolean isLocked() {
    return entryObj.isLocked();
  }


  public final int getRootType() {
    // Reads the type of the set's first version, which can differ from this version's getType.
    return entrySet().getOriginal().getEntryType();
  }


  /**
   * Sets one bit from each pair VISIBLE/HIDDEN, DRAFT/PUBLISHED, LOCKED/UNLOCKED and
   * CURRENT/HISTORIC, plus ERASED when the entity is erased. Unlike isDraft, DRAFT is set for any
   * unpublished entry, hidden or not. Example: a visible, published, unlocked, non-erased entry
   * that is the newest publish-mode version gets VISIBLE|PUBLISHED|UNLOCKED|CURRENT.
   */
  public final int getStatusFlags() {
    int ret = 0;

    if (this.isVisible()) {
      ret |= Status.VISIBLE.getBitmask();
    } else {
      ret |= Status.HIDDEN.getBitmask();
    }

    if (!this.isPublished()) {
      ret |= Status.DRAFT.getBitmask();
    } else {
      ret |= Status.PUBLISHED.getBitmask();
    }

    if (this.isLocked()) {
      ret |= Status.LOCKED.getBitmask();
    } else {
      ret |= Status.UNLOCKED.getBitmask();
    }

    // Being the newest version in either draft or publish mode is enough for CURRENT.
    if (entryObj.equals(entrySet().getLatestInMode(ModerationMode.DRAFT))
    ||  entryObj.equals(entrySet().getLatestInMode(ModerationMode.PUBLISH))) {
       ret |= Status.CURRENT.getBitmask();
    } else {
       ret |= Status.HISTORIC.getBitmask();
    }

    if (entryObj.isErased()) {
      ret |= Status.ERASED.getBitmask();
    }

    return ret;
  }


  public final int getProjectId() {
    return entryObj.getProject().getProjectId();
  }


  public final long getFqid() {
    return fqid;
  }


  public final Date getDate() {
    return entryObj.getRecordTime();
  }


  public final int getItemCount() {
    return entryObj.getItems().size();
  }


  /**
   * itemNumber is a zero-based position in the item list, not an item ID. Positions at or past the
   * end give -1: with three items, 2 returns the last item's ID and 3 returns -1.
   */
  public final int getItemIdFromNumber(int itemNumber) {
    List<JpaItem> items = entryObj.getItems();
    if (itemNumber < items.size()) {
      return items.get(itemNumber).getItemId();
    } else {
      return -1;
    }
  }


  public final SequencedSet<Integer> getItemIds() {
    // Keeps item order, and a repeated item ID appears once.
    LinkedHashSet<Integer> itemIDs = new LinkedHashSet<>();
    for (JpaItem jpaItem : entryObj.getItems()) {
        itemIDs.add(jpaItem.getItemId());
    }

    return itemIDs;
  }


  public final boolean hasItemId(int itemId) {
    return entryObj.hasItemId(itemId);
  }


  public final List<Integer> getItemIDsWithLabel(long labelId) {
    ArrayList<Integer> itemIDs = new ArrayList<>();

    // Each item is added at most once: the inner loop stops at the item's first label whose ID
    // equals labelId. The result follows item order.
    for (JpaItem jpaItem : entryObj.getItems()) {
      boolean matched = false;
      Iterator<JpaObjectLabel> labels = jpaItem.getLabels().iterator();
      while (!matched && labels.hasNext()) {
        if (labels.next().getLabel().getLabelId() == labelId) {
          matched = true;
          itemIDs.add(jpaItem.getItemId());
        }
      }
    }

    return itemIDs;
  }


  public final List<Long> getCurrentLabelNameIDs(int itemId) {
    ArrayList<Long> ret = new ArrayList<>();

    JpaItem jpaItem = entryObj.getItemById(itemId, false);
    // An unknown item ID yields an empty list rather than null.
    if (jpaItem != null) {
      for (JpaObjectLabel jol : jpaItem.getLabels()) {
        ret.add(jol.getLabel().getLabelId());
      }
    }

    return ret;
  }


  public final boolean hasEmailHeaders() {
    return entryObj.hasEmailHeaders();
  }


  protected final EmailHeaders createEmailHeaders() {
    // MailUtil gets a supplier, so each call it makes builds a fresh stream over the entity's
    // headers.
    return MailUtil.createEmailHeaders(() -> headers().iterator(), true);
  }


  public final int getNextAttachmentNumber() {
    return entryObj.getNextAttachmentId();
  }


  public final List<DbPageName> getPageNames(ModerationMode mode, RequestModerationParameters moderationParams, boolean applyCorrections) {
    JpaEntry fromEntry = getMsg();

    // With corrections, names are read from a newer version instead of this one. In DRAFT mode the
    // latest draft is tried first, with the latest published version as fallback. Other modes use
    // only the latest published. This entry is kept when neither exists. The transaction manager's
    // version manager is used here, unlike getHistory, which uses the query manager.
    if (applyCorrections) {
        JpaEntry latest = null;

        VersionManager vm = DbEngine.getRepositoryTransactionManager().getVersionManager();
        if (mode == ModerationMode.DRAFT) {
          latest = vm.getLatestDraft(fromEntry);
        }
        if (latest == null) {
          latest = vm.getLatestPublished(fromEntry);
        }
        if (latest != null) {
          fromEntry = latest;
        }
    }

    ArrayList<DbPageName> ret = new ArrayList<>();
    List<JpaAssignedName> jpaNames = fromEntry.getNames();
    // A null name list gives an empty result.
    if (jpaNames != null) {
      for (JpaAssignedName cur : jpaNames) {
        JpaName name = cur.getName();
        // Each assigned name is resolved to a historic page name under the given moderation
        // parameters.
        ret.add(atoms().getHistoricName(name.getName(), name.getNameId(), moderationParams));
      }
    }

    return ret;
  }


  @Override
  public final DbEntry getEntry(JournalRequest_ jreq) {
    // Warped views build a DbEntry tracking the latest version; pinned views build one for exactly
    // this entity.
    if (warpedToLatest) {
      return DbEntry.newLatest(getJournalInfo(), entryObj, jreq, null, null);
    } else {
      return DbEntry.newExact(getJournalInfo(), entryObj, jreq);
    }
  }


  public final List<DbEntryInfo> getHistory() {
    // Every historic version becomes a pinned, non-warped view, in the order the version manager
    // returns them.
    List<JpaEntry> historicJpaEntries = DbEngine.getRepositoryQueryManager().getVersionManager().getHistory(
      entryObj,
      JpaEntry.class
    );

    ArrayList<DbEntryInfo> historicEntryInfos = new ArrayList<DbEntryInfo>();
    for (JpaEntry historicJpaEntry : historicJpaEntries) {
        historicEntryInfos.add(new DbEntryInfo(historicJpaEntry, false));
    }

    return historicEntryInfos;
  }


  /**
   * Collects labels from all items in item order with duplicates dropped, unlike
   * getCurrentLabelNameIDs, which covers one item and keeps every label row.
   */
  public final Set<Long> getCurrentLabelNameIds() {
    Set<Long> labelNameIds = new LinkedHashSet<>();
    getCurrentLabelNameIdsIterator().forEachRemaining(labelNameIds::add);
    return labelNameIds;
  }


  private final Iterator<Long> getCurrentLabelNameIdsIterator() {
    // Flattens each item's label rows into one stream of label IDs, boxed so the set can take
    // them.
    return entryObj.getItems().stream()
      .map(JpaTractionObject::getLabels)
      .flatMap(Collection::stream)
      .map(JpaObjectLabel::getLabel)
      .mapToLong(JpaLabel::getLabelId)
      .boxed()
      .iterator()
    ;
  }


  private final static Iterator<JpaObjectLabel> getLabelsIterator(JpaItem item) {
    return item.getLabels().iterator();
  }


  private final static Long getLabelId(JpaObjectLabel objLabel) {
    return objLabel.getLabel().getLabelId();
  }


  /**
   * Only RECLASSIFIES references count; index 0 ("labels_added") gives additions and index 1
   * ("labels_removed") gives removals, as the isAdd arguments show.
   */
  public final List<? extends ReclassificationInfo> getReclassificationInfo() {
    ArrayList<DbReclassificationInfo> ret = new ArrayList<>();
    // Scans references that point at this entry; references of any other type are ignored.
    for (JpaReference incomingRef : entryObj.getReferencesTo()) {
      if (ReferenceTypeCode.fromCode(incomingRef.getReferenceType()) == ReferenceTypeCode.RECLASSIFIES) {
        addReclassifications(ret, incomingRef, REFERENCE_LABEL_ID_PROPERTY_NAMES[0], true);
        addReclassifications(ret, incomingRef, REFERENCE_LABEL_ID_PROPERTY_NAMES[1], false);
      }
    }
    return ret;
  }


  public final BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams) {

    if (this.getType() == 1) {
        // Only type 1 entries give a result; others give null. The newest version in the requested
        // mode is wrapped as a warped view. The entrySet() call has already built the set, so the
        // copied set is never null.
        DbEntryInfo ret = new DbEntryInfo(this.entrySet().getLatestInMode(moderationParams), true);
        ret.entrySet_ = entrySet_;
        return ret;
    }

    return null;
  }


  public final BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int referenceTypeCode) {
    throw new NotQuiteImplementedException();
  }


  private final void addReclassifications(ArrayList<DbReclassificationInfo> ret, JpaReference incomingRef, String propName, boolean isAdd) {
    // A reference without the property adds nothing.
    JpaBaseProperty labelIds = incomingRef.getBase().getBaseProperty(propName);
    if (labelIds == null) {
        return;
    }

    for (JpaBasePropertyValue val : labelIds.getPropValues()) {
      // Values are parsed with -1 as the fallback, so unparseable values and a literal -1 are both
      // dropped. Example: values "12", "x", "7" give two records, for labels 12 and 7.
      long labelId = NativeTypeConversion.stringToLong(val.getPropValue(), -1);
      if (labelId != -1) {
          ret.add(new DbReclassificationInfo(incomingRef, labelId, isAdd));
      }
    }
  }


  public final List<? extends ReferenceInfo> getIncomingReferences(int itemId) {
    throw new NotQuiteImplementedException();
  }


  public final List<? extends ReferenceInfo> getOutgoingReferences(int itemId) {
    throw new NotQuiteImplementedException();
  }


  public final List<? extends ReferenceInfo> getAllReferences(int direction) {
    throw new NotQuiteImplementedException();
  }
  

  public final SingleReclassifyDetails getSingleReclassifyDetails(URLspec url) {
    try {
        // Any failure in deserializing the stored details gives null, after the stored
        // serialization is logged when rdb debugging is on.
        return DbSingleReclassifyRecordProcessor.getReclassifyDetails(entryObj);
    } catch(Exception e) {
        if (Debug.rdb.enabled()) {
            Debug.rdb.println(
                "Unable to deserialize SingleReclassifyDetails (serialization = ",
                DbSingleReclassifyRecordProcessor.getReclassifyDetailsSerialization(entryObj),
                ")"
            );
        }
        return null;
    }
  }


  public final MultiReclassifyDetails getMultiReclassifyDetails(URLspec url) {
    try {
        // Like the single form, but the stack-trace call runs whether or not rdb debugging is
        // enabled.
        return DbMultiReclassifyRecordProcessor.getReclassifyDetails(entryObj);
    } catch(Exception e) {
        if (Debug.rdb.enabled()) {
            Debug.rdb.println(
                "Unable to deserialize MultiReclassifyDetails (serialization = ",
                DbSingleReclassifyRecordProcessor.getReclassifyDetailsSerialization(entryObj),
                ")"
            );
        }
        Debug.rdb.printStackTrace(e);
        return null;
    }
  }


  public final void loadRelationshipsForEdit(
    Context_ ctx,
    Collection<NewRelationship> editableRelationships,
    Collection<String> otherRsExpressions
  )
  {
    // Walks the entry's operation tokens and skips anything that is not a relationship. Each
    // relationship is sent to one of two outputs according to whether the current user can read
    // its target.
    Iterator<? extends Token> opTokens = entryObj.getOperationTokens();
    while (opTokens.hasNext()) {
      Token token = opTokens.next();
      if (token instanceof RelationshipToken) {
        RelationshipToken rel = (RelationshipToken) token ;
        String verb = rel.getReferenceTypeName();

        // Parent relationships are not offered for editing
        if (
          "parents".equals(verb)
        ) {

          // Skip
          continue;
        }

        // No read permission - just add internal RS block
        DbTractionId id = rel.getTargetId(getJournalInfo().atoms());
        // Example: verb "related" to an unreadable target T adds INTERNAL_RS followed by " this
        // +:response:related T" to otherRsExpressions, and nothing to editableRelationships.
        if (!ctx.getSecurityManager().checkReadInModeQ(id)) {
          otherRsExpressions.add(tsi.rs.RsProcessor.INTERNAL_RS + " this +:response:" + verb + " " + id);
          continue;
        }

        // Readable targets become editable relationships keyed by the verb's rapid-selector form
        // and the target ID string.
        editableRelationships.add(
          new NewRelationship_(
            ReferenceType.getRelationshipRapidSelectorFormat(
              null,
              verb,
              false
            ),
            id.toString()
          )
        );
      }
    }
  }


  public final boolean isTextOnly() {
    // Reads the isTextOnly boolean property, with false when it is absent.
    return SimpleProperties.loadBoolean((GetProperty) entryObj, "isTextOnly", false);
  }


  public final List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> eligibleItemIds) {
    throw new NotQuiteImplementedException();
  }


  public final String getCustomEntryType() {
    // The custom_entry_type base property gives null when absent and its single value otherwise.
    JpaBaseProperty customEntryTypeProp =
      entryObj.getBase().getProperties().get("custom_entry_type");
    if (customEntryTypeProp == null) {
        return null;
    }
    return customEntryTypeProp.getSingleValue();
  }


  public final IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData() {
    throw new NotQuiteImplementedException();
  }


  public final List<SimpleAttachmentInfo> getAttachmentInfos() {

    List<SimpleAttachmentInfo> list = new ArrayList<>();

    DbTractionId entryId = entryObj.getTractionId().toTractionId();
    for (JpaAttachment jpaAttachment : entryObj.getAttachments()) {
      // Attachment IDs are derived from the entry's ID and each attachment's number, keeping the
      // entity's attachment order.
      TractionId id = entryId.getAttachmentId(jpaAttachment.getAttachmentId());

      list.add(
        new SimpleAttachmentInfo(
          id,
          jpaAttachment.getName()
        )
      );
    }

    return list;
  }


  @Override
  protected final DbAtomFactory atoms() {
    // Atoms come from the current journal on each call rather than from a stored reference.
    return getJournalInfo().atoms();
  }


  public final Set<DbUser> getMentionedUsers() {

    // Placeholder just return empty set
    return Collections.emptySet();
  }


  private DbEntry.JpaEntrySet entrySet() {
    // Built from this instance's entity on first use and reused by every later version and status
    // query.
    if (entrySet_ == null) {
      entrySet_ = new DbEntry.JpaEntrySet(entryObj);
    }

    return entrySet_;
  }


  public final List<DbTractionId> getEmbeddedMediaIds(JournalRequest_ jreq) {
    throw new NotQuiteImplementedException();
  }


  public final LabelName getEntryLabelName() {
    throw new NotQuiteImplementedException();
  }


  public Entry getEntryWithAlternativeContent(
    JournalRequest_ jreq,
    String title,
    String content,
    boolean richText,
    List<FileData> attachments,
    List<PageNameState> pageNames
  )
  {
    throw new NotQuiteImplementedException();
  }


  public final boolean isPreview() {
    // An entry counts as a preview exactly when it carries preview info.
    if (entryObj.getPreviewInfo() == null) {
        return false;
    }

    return true;
  }


  protected final GetProperty getPropertiesRaw() {
    return (GetProperty) entryObj;
  }


  public EntryProperties getEntryProperties() {
    // All properties are loaded first, then each one except isTextOnly, wrapStyle and hdrvol is
    // put again by name.
    EntryProperties props = new EntryProperties();
    props.loadInstance((GetProperty) entryObj);

    for (String propName : entryObj.getPropertyNames()) {
      // defaultString keeps a null name from throwing NullPointerException in the string switch;
      // it becomes "" and takes the default branch.
      switch (StringUtils.defaultString(propName)) {
        case  "isTextOnly":
        case  "wrapStyle":
        case  "hdrvol":
          break;

        default:
          props.putProperty(propName, entryObj.getProperty(propName));

          break;
      }
    }

    return props;
  }


  private final Stream<Header> headers() {
    // Each stored header row is converted to a javax.mail Header for the email-header builder.
    return entryObj.getEmailHeaders().stream().map(JpaEmailHeader::toHeader);
  }

}
