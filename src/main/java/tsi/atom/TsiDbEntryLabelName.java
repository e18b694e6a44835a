/*
 * Represents a label that belongs to an entry and decides whether that entry already has a stored
 * category. The factories look up a category id and return this class when one is found, or a
 * TsiDbNewEntryLabelName when the lookup gives -1. Each instance keeps its parent entry id and
 * caches its subtype lazily.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionId;

import tsi.journal.TsiDbEntryInfo;
import tsi.tsiDb;

/**
 *  A concrete TsiDbLabelName for entry labels, a subtype of labels
 *  which belong to an entry.
 * 
 */
public class TsiDbEntryLabelName
extends TsiDbLabelName
{

  public static final TsiDbLabelName create(TsiDbTractionId entryId)
  {
    // A result of -1 means no stored category matches this entry, so an unsaved label is built
    // instead.
    long existingId = findExistingCatId(entryId);
    if (existingId == -1L)
      return TsiDbNewEntryLabelName.createInstanceNormal(entryId);
    else
      return new TsiDbEntryLabelName(existingId,entryId);
  }
  
  public static final TsiDbLabelName create(TsiDbEntryInfo entryInfo)
  {  
    // A preview without updates skips the lookup and always yields a new label; otherwise the
    // lookup uses the entry's original traction id.
    if (
           (entryInfo.isPreview() == false)
           || 
           (entryInfo.hasUpdates() == true)
        )
    {
      TsiDbTractionId entryId = entryInfo.getOriginalTractionId();
      long existingId = findExistingCatId(entryId, entryInfo);
      if (existingId != -1L)
      {
        return new TsiDbEntryLabelName(existingId, entryId);
      }
    }
    return TsiDbNewEntryLabelName.createInstance(entryInfo);
  }

  public static final TsiDbLabelName createExisting(
                                          TsiDbTractionId entryId,
                                          String catNameViewFormatted)
  {
    // Resolves the id from the already view-formatted name within the entry's project, and does
    // not check the result for -1.
    return new TsiDbEntryLabelName(
                 tsiDb.Meta.findIndex(1,entryId.getProject().getId(), catNameViewFormatted), 
                 entryId);
  }
  
  /**
   * Looks up the id of an existing category for the referenced entry.
   */
  private static final long findExistingCatId(TsiDbTractionId entryId)
  {
    return findExistingCatId((TsiDbProject)entryId.getProject(), entryId2RsProjectTypeValue(entryId));
  } // end findExistingCatId(entryId)

  private static final long findExistingCatId(TsiDbTractionId entryId, TsiDbEntryInfo entryInfo)
  {
    return findExistingCatId((TsiDbProject)entryId.getProject(), entryId2RsProjectTypeValue(entryId, entryInfo));
  } // end findExistingCatId(entryId,entryInfo)


  private final TsiDbTractionId entryId; // parent entry of this label.
  private String subType;               // may be null if not yet loaded
  
  public TsiDbEntryLabelName(long catid, TsiDbTractionId entryId)
  {
    // Narrows the id to int for the base class.
    super((int)catid);
    this.entryId=entryId;
  }

  @Override
  public LabelType getType()
  {
    return LabelType.ENTRY;
  }

  @Override
  public TractionId getTractionId()
  {
    return entryId;
  } // end getTractionId

  private final void fillInSubType()
  {
    // Only a null value triggers the lookup, so a null result is looked up again on every call.
    if (subType == null)
      subType = getSubTypeFromLocalName(this);
  } // end fillInSubType
  
  @Override
  public String getSubType()
  {
    fillInSubType();
    
    return subType;
  } // end getSubType


}
