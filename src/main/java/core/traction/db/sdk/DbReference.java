/*
 * Wraps a stored reference between entries as an SDK Reference seen from one side: direction 1 is
 * incoming, so the other entry is the reference's source (optionally swapped for its original
 * version), and any other direction takes the target. The constructor resolves the source entry,
 * other entry and type once, and the getters derive ids, names, visibility and a description from
 * those fields. Visibility always checks the other entry and, for publish and hide style types,
 * the exact target item first. Sorting is by date, type code, direction, item id, then the other
 * entry's record time when both are outgoing.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.db.DbEngine;
import core.traction.db.DbEntryInfo;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaReference;
import core.traction.db.jpa.JpaTractionId;
import core.traction.db.jpa.JpaTractionObject;
import core.traction.db.manager.VersionManager;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;

import java.util.Date;

import tsi.sdk.TractionSecurityManager_;

public class DbReference implements Reference, Comparable<DbReference> {
  protected JpaReference ref;  
  protected final CJournalRequest jrequest;
  protected int direction;
  protected ReferenceTypeCode typeCode;
  /**
   * otherEntry is the entry on the far side from the one being viewed; sourceEntry stays null when
   * the reference's source is not a JpaEntry.
   */
  protected JpaEntry otherEntry, sourceEntry;
  
  /**
   * For incoming references, true makes the constructor swap the other entry for its original
   * version and is passed on to the visibility check.
   */
  protected boolean useOriginalAsSourceOfIncoming = false;
  
  protected DbReferenceType type;
  
  /**
   * Cache filled on the first getDescription call.
   */
  protected String desc;
  
  public DbReference(JpaReference ref, int direction, CJournalRequest jrequest, boolean useOriginalAsSourceOfIncoming) {
    this.ref = ref;
    this.direction = direction;
    this.jrequest = jrequest;
    this.useOriginalAsSourceOfIncoming = useOriginalAsSourceOfIncoming;
    
    JpaTractionObject source = ref.getSource();
    if(source instanceof JpaEntry) {
      sourceEntry = (JpaEntry)source;
    }
    
    // direction 1: incoming, 2: outgoing
    if(direction == 1) {
      // this is for an incoming reference since we're viewing another Entry
      otherEntry = sourceEntry;
      
      if(useOriginalAsSourceOfIncoming) {
        // Only incoming references with the flag set are mapped to the original version.
        VersionManager verman = DbEngine.getRepositoryQueryManager().getVersionManager();
        otherEntry = verman.getOriginal(otherEntry, JpaEntry.class);
      }
    } else {
      otherEntry = ref.getTarget();
    }
    
    type = DbReferenceType.fromJpaReference(ref);
    typeCode = type.getCode();
  }
  
  /**
   * Builds a reference straight from two entries and a type code with no JpaReference behind it,
   * so ref stays null and the flag is always true.
   */
  protected DbReference(JpaEntry sourceEntry, JpaEntry otherEntry, int direction, ReferenceTypeCode typeCode, CJournalRequest jrequest) {
    this.sourceEntry = sourceEntry;
    this.otherEntry = otherEntry;
    this.direction = direction;
    this.typeCode = typeCode;
    this.jrequest = jrequest;
    this.type = new DbReferenceType(typeCode);
    
    this.useOriginalAsSourceOfIncoming = true;
  }
  
  public final Context getContext() {
    return jrequest.getContext();
  }

  public final boolean isVisible(TractionSecurityManager_ security) {
    switch(type.getCode()) {
      case PUBLISHES:
      case UNPUBLISHES:
      case HIDES:
      case SHOWS: {
        // For these four types the exact target item must be readable too; failing that returns
        // false before the other entry is checked.
        DbEntryInfo exactTargetMsg = new DbEntryInfo(getTargetId().getFqid(), false);
        if(!ReadEntryPermission.checkEntryVisibleToUser(exactTargetMsg, security, -1, false, PermissionsTestModerationMode.PERMISSION).isAllowed()) {
          return false;
        }
        break; }

      default: {
        break; }
    }
    
    // Incoming references pass the flag given at construction, while outgoing ones always pass
    // true.
    DbEntryInfo msg = new DbEntryInfo(otherEntry, (direction == 1) ? useOriginalAsSourceOfIncoming : true);

    return ReadEntryPermission.checkEntryVisibleToUser(msg, security, -1, false, PermissionsTestModerationMode.PERMISSION).isAllowed();
  }

  @Override
  public final ReferenceTypeCode getTypeCode() {
    return typeCode;
  }

  
  public final String getURL(TractionUrlGenerator urlgen) {
    return urlgen.singleEntry(getTractionId());
  }
  
  public final String getTypeName() {
    // Incoming references read in the passive form of the type name, and outgoing ones in the
    // active form.
    return (this.direction == 1) ? this.getType().getPassiveName() : this.getType().getActiveName();
  }
  
  @Override
  public final ReferenceType getType() {
    return type;
  }
  
  public final boolean isPositive() {
    // Only the three listed types are negative; every other code, including any added later,
    // counts as positive.
    switch (this.typeCode) {
      case UNPUBLISHES:
      case SHOWS:
      case UNLOCKS:
        return false;
      default:
        return true;
    }
  }

  public final Date getDate() {
    return sourceEntry.getRecordTime();
  }

  public final User getAuthor() {
    return DbUser.forJpaUser(sourceEntry.getAuthor());
  }

  public String getDescription() {
    // Built once: the other entry's title, wrapped in the draft_article_title message when that
    // entry is a draft.
    if(desc == null) {
      DbEntry other = DbEntry.newSingle(DbEngine.getCurrentDbJournalInfo(), otherEntry, jrequest);
      desc = other.getTitle();
      if(other.isDraft()) {
        desc = i18n.core("draft_article_title", new String[] {desc});
      }
    }
    
    return desc;
  }

  public final String getHtmlDescription() {
    return getDescription();
  }
  
  @Override
  public final TractionId getTractionId() {
    JpaTractionId jpaid = otherEntry.getTractionId();
    // Outgoing references point at the specific item via the reference's item id, while incoming
    // ones use the plain id of the other entry.
    if(direction == 2) {
      return jpaid.toItemTractionId(this.getItemId(), 3);
    }
    else {
      return jpaid.toTractionId();
    }
  }
  
  public int getItemId() {
    return this.ref.getItemId();
  }

  @Override
  public TractionId getTargetId() {
    JpaTractionObject obj = this.ref.getTarget();
    // Gives null when the target is not a JpaEntry.
    if(obj instanceof JpaEntry) {
      return ((JpaEntry)obj).getTractionId().toItemTractionId(this.ref.getItemId(), 3);
    }
    return null;
  }

  @Override
  public TractionId getSubjectId() {
    // As for tsi.sdk.Reference_: outgoing references have the target as subject.
    return isOutgoing() ? getTargetId() : getTractionId();
  }

  @Override
  public TractionId getObjectId() {
    // Always the opposite of getSubjectId, so subject and object swap with direction.
    return isOutgoing() ? getTractionId() : getTargetId();
  }

  @Override
  public final int getDirection() {
    return this.direction;
  }

  @Override
  public final int compareTo(DbReference other) {
    // Each compare call acts only while ret is still 0, so earlier keys win; for example, equal
    // dates and type codes with directions 1 and 2 give -1.
    int ret = 0;
    ret = compare(ret, this.getDate(), other.getDate());
    ret = compare(ret, this.typeCode.code, other.typeCode.code);
    ret = compare(ret, this.direction, other.direction);
    ret = compare(ret, this.getItemId(), other.getItemId());
    if (ret == 0) {
      if ((this.direction == 2)
          && (other.direction == 2)) {
        ret = compare(ret, this.otherEntry.getRecordTime(), other.otherEntry.getRecordTime());
      }
    }
    return ret;
  }

  protected final int compare(int ret, Date thisDate, Date otherDate) {
    if (ret == 0)
      ret = (thisDate != null) ? (thisDate.compareTo(otherDate)) : -1;
    return ret;
  }

  protected final int compare(int ret, int thisValue, int otherValue) {
    if (ret == 0) {
      // Explicit comparisons instead of subtraction keep large values from overflowing the result.
      ret =  (thisValue < otherValue) ? -1 : (thisValue > otherValue) ? 1 : 0;
    }
    return ret;
  }
  
  protected final int compare(int ret, long thisValue, long otherValue) {
    if (ret == 0) {
      ret =  (thisValue < otherValue) ? -1 : (thisValue > otherValue) ? 1 : 0;
    }
    return ret;
  }

  @Override
  public String toString() {
    return this.ref.toString();
  }

}
