/*
 * Represents one stored set of metadata for a principal, which means the principal's encoding
 * parts (type name, object type and id), a collection type, and a Data value that pairs a property
 * map with a last-update date. Records are built in three ways: from database row columns, where
 * the DATA column holds JSON and LAST_UPDATE holds a date; from an SDK
 * PrincipalMetadataCollection; or as empty instances. Records are never changed in place. The
 * update and save helpers return a new record, or this one when nothing differs, with the new Data
 * built by merging maps or by stripping null values.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import tsi.config.ConfigurationManager;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;

/**
 * Currently immutable.
 */
@Beta
public final class PrincipalMetadataCollectionRecord {

  /**
   * Each column name is the constant's own name, so renaming a constant changes the database
   * column it reads and writes.
   */
  public static enum Column
      implements AbstractSqlDbRecordManager.TableColumn {

    PRINCIPAL_TYPE, OBJECT_TYPE, ID, LAST_UPDATE, DATA, DATA_TYPE;

    @Override
    public final String getColumnName() {
      return this.name();
    }

  }

  /**
   * Pairs a property map with a last-update date and caches the map's JSON form after it is first
   * requested.
   */
  public static final class Data {

    public static final Data emptyInstance() {
      // An empty instance is dated Principal.NEVER_REFRESHED, so it carries no properties and no
      // real update time.
      return emptyInstance(Principal.NEVER_REFRESHED);
    }

    public static final Data emptyInstance(Date date) {
      return new Data(ImmutableMap.of(), date);
    }

    private final Map<? super String, ?> properties;
    private final Date date;
    /**
     * Null means the JSON form has not been computed yet; getPropertiesJson fills it on first use.
     */
    private String jsonEncoding;

    public Data(Map<? super String, ?> properties, Date date) {
      this.properties = properties;
      this.date = date;
    }

    @Override
    public final String toString() {
      final StringBuilder ret = new StringBuilder();
      // A date at epoch millisecond 0 prints as [never], and any other date prints through
      // Date.toString.
      if (date.getTime() == 0)
        ret.append("[never]");
      else
        ret.append(date);
      ret.append(": ");
      if (properties.isEmpty()) {
        ret.append("{none}");
      } else {
        ret.append(CollectionsUtil.safeToString(properties));
      }
      return ret.toString();
    }

    public final Date getLastUpdate() {
      return date;
    }

    public final Map<? super String, ?> getProperties() {
      // Callers get a read-only view, so writes through it throw, but later changes to the
      // underlying map still show through.
      return Collections.unmodifiableMap(properties);
    }

    public final String getPropertiesJson() {
      if (jsonEncoding == null) {
        jsonEncoding = createJsonEncoding();
      }
      return jsonEncoding;
    }

    /**
     * The IOException declared by the JSON writer is rethrown as an unchecked
     * TractionRuntimeException, so getPropertiesJson needs no throws clause.
     */
    private final String createJsonEncoding() {
      final StringWriter sw = new StringWriter();
      try {
        JSONUtil.writePropertiesAsJsonEncoding(sw, properties, true);
      } catch (IOException e) {
        throw new TractionRuntimeException(e);
      }
      sw.flush();
      return sw.toString();
    }

    public final Data mergeForUpdate(Data otherData) {
      // The merge starts from a copy of this map in its insertion order, so neither this Data nor
      // otherData is altered.
      final Map<Object, Object> mergedProperties = new LinkedHashMap<>(properties);
      for (Map.Entry<? super String, ?> merge : otherData.properties.entrySet()) {
        // Each incoming entry is applied in otherData's iteration order through
        // CollectionsUtil.putOrRemove.
        CollectionsUtil.putOrRemove(mergedProperties, merge.getKey(), merge.getValue());
      }
      // use the date from the other data, no way to tell the difference between
      // a stale update and any other update so just use the other date
      return new Data(mergedProperties, otherData.date);
    }

    /**
     * Drops entries whose value is null and keeps the date. For example, {a=1, b=null} becomes a
     * new Data holding {a=1}. When no value is null it returns this same instance, and
     * withDataForSaveInsteadOfUpdate relies on that identity to detect that nothing changed.
     */
    public final Data removeNulls() {
      boolean foundNullValue = false;
      final Map<Object, Object> newProperties = new LinkedHashMap<>();
      for (Map.Entry<? super String, ?> e : properties.entrySet()) {
        final Object value = e.getValue();
        if (value == null) {
          if (!foundNullValue)
            foundNullValue = true;
        } else {
          newProperties.put(e.getKey(), value);
        }
      }
      // No null was seen, so the unchanged instance is returned instead of an equal copy.
      if (!foundNullValue)
        return this;
      return new Data(newProperties, date);
    }

  }

  public static final PrincipalMetadataCollectionRecord createEmptyInstance(
      String principalTypeName,
      Principal.ObjectType objectType,
      String id,
      PrincipalMetadataCollectionType dataType) {
    // Builds the encoding parts from the three raw parts, then delegates to the overload that
    // attaches an empty, never-refreshed Data.
    return createEmptyInstance(
        DefaultPrincipalEncodingParts.forParts(
            principalTypeName, objectType, id), dataType);
  }

  public static final PrincipalMetadataCollectionRecord createEmptyInstance(
      PrincipalEncodingParts encodingParts,
      PrincipalMetadataCollectionType dataType) {
    return new PrincipalMetadataCollectionRecord(
        encodingParts, dataType,
        Data.emptyInstance());
  }

  /**
   * Builds a record from one database row keyed by column name. The data type must resolve, while
   * the encoding parts and the Data are built from whatever strings the row holds.
   */
  public static final PrincipalMetadataCollectionRecord fromRowData(
      Map<String, String> rowColumns) {
    Objects.requireNonNull(rowColumns, "row data");

    // The DATA_TYPE string is resolved through the user-directory configuration, and a missing or
    // unrecognised value comes back null.
    final PrincipalMetadataCollectionType dataType = getDataType(rowColumns);

    // A row without a usable type is rejected here, before any JSON is parsed.
    if (dataType == null)
      throw new IllegalArgumentException(
          "Missing or invalid value for " +
              Column.DATA_TYPE.getColumnName() + " column.");

    final PrincipalMetadataCollectionRecord ret = new PrincipalMetadataCollectionRecord(
        getEncodingParts(rowColumns),
        dataType,
        getDataFromRowData(rowColumns));

    return ret;
  }

  public static final PrincipalMetadataCollectionRecord createInstance(
      PrincipalEncodingParts encodingParts,
      PrincipalMetadataCollectionType dataType,
      Map<? super String, ?> data,
      Date date) {
    return new PrincipalMetadataCollectionRecord(
        encodingParts, dataType,
        new Data(data, date));
  }

  public static final PrincipalMetadataCollectionRecord createInstance(
      PrincipalMetadataCollection data) {
    // Fails fast with a named NullPointerException instead of failing later on the first getter
    // call.
    Objects.requireNonNull(data, "ExternalPrincipalMetadataCollection");
    return new PrincipalMetadataCollectionRecord(
        data.getEncodingParts(),
        data.getType(),
        new Data(data.asMap(), data.getLastUpdated()));
  }

  private static final PrincipalMetadataCollectionType getDataType(
      Map<String, String> rowColumns) {
    return ConfigurationManager.getUserDirectories().getPrincipalMetadataCollectionType(
        rowColumns.get(Column.DATA_TYPE.getColumnName()));
  }

  private static final DefaultPrincipalEncodingParts getEncodingParts(
      Map<String, String> rowColumns) {
    return DefaultPrincipalEncodingParts.forParts(
        rowColumns.get(Column.PRINCIPAL_TYPE.getColumnName()),
        rowColumns.get(Column.OBJECT_TYPE.getColumnName()),
        rowColumns.get(Column.ID.getColumnName()));
  }

  private static final Data getDataFromRowData(Map<String, String> rowColumns) {
    // deserialize the JSON properties
    final Properties properties = new Properties();
    // A missing DATA key defaults to "{}", which gives empty properties. A key that is present but
    // mapped to null yields null, and the check below then skips parsing.
    final String jsonStr = rowColumns.getOrDefault(Column.DATA.getColumnName(), "{}");
    if (jsonStr != null) {
      try {
        // Properties is a Map<Object,Object>, so it can serve directly as the Data's property map.
        JSONUtil.loadJsonObjectProperties(properties, new StringReader(jsonStr));
      } catch (IOException e) {
        // A JSON failure is only logged. The record is still built with whatever the Properties
        // object holds, so a corrupt row does not stop loading.
        Debug.logError(e, "Failed to process JSON " + jsonStr);
      }
    }
    final String dateStr = rowColumns.get(Column.LAST_UPDATE.getColumnName());
    final Date date;
    // A missing LAST_UPDATE gives NEVER_REFRESHED, and a present value is parsed by JdbcUtil with
    // NEVER_REFRESHED supplied as its fallback.
    if (dateStr == null)
      date = Principal.NEVER_REFRESHED;
    else
      date = JdbcUtil.getParsedDate(dateStr, () -> Principal.NEVER_REFRESHED);

    return new Data(properties, date);
  }

  private final PrincipalEncodingParts principalEncodingParts;
  private final PrincipalMetadataCollectionType dataType;
  private final Data data;

  private PrincipalMetadataCollectionRecord(
      PrincipalEncodingParts principalEncodingParts,
      PrincipalMetadataCollectionType dataType,
      Data data) {
    this.principalEncodingParts = principalEncodingParts;
    this.dataType = dataType;
    this.data = data;
  }

  @Override
  public final String toString() {
    return "ExternalPrincipalRecord:"
        + principalEncodingParts.getEncoding()
        + "{" + dataType + ": " + data + "}";
  }

  @Override
  public final boolean equals(Object other) {
    // Equality compares the encoding parts, the data type and the Data, which matches the three
    // fields hashed in hashCode.
    if (other instanceof PrincipalMetadataCollectionRecord) {
      final PrincipalMetadataCollectionRecord otherRecord = (PrincipalMetadataCollectionRecord) other;
      if (Objects.equals(
          this.principalEncodingParts, otherRecord.principalEncodingParts)
          && Objects.equals(
              this.dataType, otherRecord.dataType)
          && Objects.equals(
              this.data, otherRecord.data)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(
        principalEncodingParts,
        dataType,
        data);
  }

  public final PrincipalEncodingParts getEncodingParts() {
    return principalEncodingParts;
  }

  public final String getPrincipalTypeName() {
    return principalEncodingParts.getPrincipalTypeName();
  }

  public final char getObjectType() {
    // Only the first character of the object type's encoding part is returned. An empty encoding
    // part would throw StringIndexOutOfBoundsException.
    return principalEncodingParts.getObjectType().getEncodingPart().charAt(0);
  }

  public final String getId() {
    return principalEncodingParts.getId();
  }

  public final PrincipalMetadataCollectionType getDataType() {
    return dataType;
  }

  public final Data getData() {
    return data;
  }

  /**
   * Validity depends only on the encoding parts, so the data type and the properties are not
   * inspected.
   */
  public final boolean isValid() {
    if (principalEncodingParts.isValid()) {
      return true;
    }
    return false;
  }

  /**
   * Same test as isValid, but it throws IllegalArgumentException with the offending parts in the
   * message, for use before a write.
   */
  public final void checkValidForWritingX() {
    if (!principalEncodingParts.isValid()) {
      throw new IllegalArgumentException(
          "Invalid principal encoding parts "
              + principalEncodingParts + ".");
    }
  }

  /**
   * This is for the accounts to be saved not updated
   * and actually replaced instead of merged.
   */
  public final PrincipalMetadataCollectionRecord withDataForSaveInsteadOfUpdate() {
    // Null values are stripped so that the saved map replaces the stored one as is. If there is
    // nothing to strip, this same record is returned.
    final Data dataWithoutNulls = data.removeNulls();
    if (dataWithoutNulls == data) {
      return this;
    }
    return new PrincipalMetadataCollectionRecord(principalEncodingParts, dataType, dataWithoutNulls);
  }

  /**
   * Keeps the identity and type. The new Data is this record's properties merged with the incoming
   * ones, and it carries the incoming date even when that date is older.
   */
  public final PrincipalMetadataCollectionRecord mergeDataForUpdate(Data data) {
    Objects.requireNonNull(data, "PrincipalMetadataCollectionRecord.Data");

    return new PrincipalMetadataCollectionRecord(
        principalEncodingParts,
        dataType,
        this.data.mergeForUpdate(data));
  }

}
