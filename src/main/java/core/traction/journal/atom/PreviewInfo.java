/*
 * Holds what a preview is for: the entry number it updates, or -1 for a new entry, plus an
 * optional custom entry type. The factories turn any negative entry number into -1. saveProperties
 * and loadInstance round-trip both values through the "update_target_id" and "custom_entry_type"
 * properties. When no type was saved, loading recovers it from the metadata of the target entry's
 * original.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

public final class PreviewInfo
{
  /**
   * -1 marks a new entry; any value of 0 or more is the entry number being updated.
   */
  private final int updateEntryNumber;
  private final String customEntryType;

  public static final PreviewInfo getInstance(TractionId_ updateTargetId, String customEntryType)
  {
    if (updateTargetId == null)
    {
      return forNewEntry(customEntryType);
    }
    // Keeps only the entry number of the target id.
    return new PreviewInfo(updateTargetId.getEntry(), customEntryType);
  }

  public static final PreviewInfo forNewEntry(String customEntryType)
  {
    return new PreviewInfo(-1, customEntryType);
  }

  public static final PreviewInfo forUpdate(int updateEntryNumber, String customEntryType)
  {
    // For example, forUpdate(-5, t) stores -1 and so describes a new entry.
    return new PreviewInfo(updateEntryNumber < 0 ? -1 : updateEntryNumber, customEntryType);
  }

  public static final PreviewInfo loadInstance(Project_ project, GetProperty properties)
  {
    // MIN_VALUE marks an absent property, meaning no preview was saved, so null is returned.
    int updateTargetEntry = properties.getIntProperty("update_target_id", Integer.MIN_VALUE);
    if (updateTargetEntry == Integer.MIN_VALUE)
    {
      return null;
    }
    if (updateTargetEntry < 0)
    {
      updateTargetEntry = -1;
    }
    // saveProperties stores the custom type when there is one. Otherwise it is worked out again
    // from the target entry.
    return new PreviewInfo(updateTargetEntry, getCustomEntryType(project, updateTargetEntry, properties.getProperty("custom_entry_type")));
  }

  private static final String getCustomEntryType(Project_ project, int updateTargetEntry, String customEntryType)
  {
    if (customEntryType != null)
    {
      return customEntryType;
    }
    if (updateTargetEntry == -1)
    {
      return null;
    }
    // The type is read from the original of the target entry, looked up by its fqid.
    TractionId_ originalId = project.getEntryId(updateTargetEntry).original();
    try
    {
      return Engine.meta.getEntryInfo(originalId.fqid()).getCustomEntryType();
    }
    catch( EntryOutOfRangeException | RuntimeException e )
    {
      // A failed lookup is logged and treated as having no custom type.
      Debug.logError(e, "");
      return null;
    }
  }


  private PreviewInfo(int updateEntryNumber, String customEntryType)
  {
    this.updateEntryNumber = updateEntryNumber;
    this.customEntryType = customEntryType;
  }

  public final boolean isUpdate()
  {
    if (updateEntryNumber >= 0)
    {
      return true;
    }
    return false;
  }

  public final int updateEntryNumber()
  {
    return updateEntryNumber;
  }

  public final void saveProperties(GetPutProperty properties)
  {
    // The number is always written, even -1, so that loadInstance can tell a saved preview from
    // none.
    properties.putIntProperty("update_target_id", updateEntryNumber);
    if (customEntryType != null)
    {
      properties.putProperty("custom_entry_type", customEntryType);
    }
  }

  public final String getCustomEntryType()
  {
    return customEntryType;
  }
}
