/*
 * Reference grid that builds its standard reference types through DbReferenceType.fromStandardType
 * and leaves all other grid work to SdkReferenceGrid.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;

import java.util.Date;

import tsi.sdk.SdkReferenceGrid;

public final class DbReferenceGrid extends SdkReferenceGrid
{
  public DbReferenceGrid(ReferenceSet references,
                         Date centerEntryDate)
  {
    super(references, centerEntryDate);
  }

  @Override
  public ReferenceType createStandardType(
                                          ReferenceTypeCode typeCode)
  {
      // Called with the standard type code; the grid uses the returned type.
      return DbReferenceType.fromStandardType(typeCode);
  }
}
