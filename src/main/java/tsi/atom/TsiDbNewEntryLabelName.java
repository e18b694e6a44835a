/*
 * Represents an entry label that has no stored category yet, pairing the parent entry id with the
 * project-type-value derived from it. Its project and project id are read from the entry rather
 * than the base class, and its type is always ENTRY. Its subtype is computed from the local name
 * and kept after the first non-null result.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import tsi.journal.TsiDbEntryInfo;
import tsi.rs.RsProjectTypeValue;

/**
 *  A subclass of TsiDbNewLabelName for an entry label that does not
 *  exist yet.
 * 
 */
public class TsiDbNewEntryLabelName
extends TsiDbNewLabelName
{
  private final TsiDbTractionId entryId; // parent entry of this label.
  private String subType; // loaded lazily
  
  public static final TsiDbNewEntryLabelName createInstanceNormal(TsiDbTractionId entryId)
  {
    return new TsiDbNewEntryLabelName(entryId, entryId2RsProjectTypeValue(entryId));
  }
  
  public static final TsiDbNewEntryLabelName createInstance(TsiDbEntryInfo entryInfo)
  {
    TsiDbTractionId entryId;
    // Entries of type 1 are keyed by their original traction id and all others by their current
    // traction id, and the chosen id also drives the derived value.
    if (entryInfo.getType() == 1) {
      entryId = entryInfo.getOriginalTractionId();
    } else {
      entryId = entryInfo.getTractionId();
    }
    return new TsiDbNewEntryLabelName(entryId, entryId2RsProjectTypeValue(entryId, entryInfo));
  }
  
  private TsiDbNewEntryLabelName(TsiDbTractionId entryId, RsProjectTypeValue ptv)
  {
    // Casts the entry's project, so it must be a TsiDbProject.
    super((TsiDbProject)entryId.project(), ptv);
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

  @Override
  public Project getProject()
  {
    return entryId.getProject();
  } // end getProject()

  @Override
  public int pid()
  {
    return entryId.getProject().getId();
  } // end pid()

  private final void fillInSubType() {
    if (subType == null) {
      subType = getSubTypeFromLocalName(this);
    }
  } // end fillInSubType

  @Override
  public String getSubType()
  {
    fillInSubType();
    return subType;
  }
  
}
