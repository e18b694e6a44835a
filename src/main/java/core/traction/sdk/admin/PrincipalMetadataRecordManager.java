/*
 * Declares a store for per-principal metadata records, each addressed by a principal type name, a
 * principal id and a collection type. Implementations provide load, save and update of a single
 * record. They also remove records by the full key, by principal or by collection type, and can
 * wipe every record.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;

import java.io.IOException;

@Beta
public interface PrincipalMetadataRecordManager {

  public void init() throws CannotInitializeException;
  
  public PrincipalMetadataCollectionRecord loadRecord(
      String principalTypeName,
      String principalId,
      PrincipalMetadataCollectionType dataType) throws IOException;

  public void saveRecord(PrincipalMetadataCollectionRecord record) throws IOException;

  public PrincipalMetadataCollectionRecord updateRecord(
      PrincipalMetadataCollectionRecord record) throws IOException;

  public boolean removeRecord(
      String principalTypeName,
      String principalId,
      PrincipalMetadataCollectionType dataType) throws IOException;

  /**
   * Unlike the collection-type overload below, this principal-wide removal reports a boolean
   * result.
   */
  public boolean removeRecords(
      String principalTypeName,
      String principalId) throws IOException;

  public void removeRecords(
      PrincipalMetadataCollectionType dataType) throws IOException;

  public void removeAllRecords() throws IOException;
  
}
