package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.db.AbstractSqlDbRecordManager;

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
 * Wrapper for the principal metadata collection data stored in a table row.
 * 
 */
@Beta
public final class PrincipalMetadataCollectionRecord {
    
    /**
     * The fields for external principal metadata records.
     */
    public enum Column implements AbstractSqlDbRecordManager.TableColumn {
        
        PRINCIPAL_TYPE, OBJECT_TYPE, ID, LAST_UPDATE, DATA, DATA_TYPE;

        @Override
        public final String getColumnName() {
            // The column name is the enum constant name itself, so renaming a constant renames the
            // database column it maps to.
            return name();
        }
        
    }
    
    /**
     * Simple object for encoding the metadata/timestamp.
     */
    public static final class Data {
        
        /**
         * Create a new empty instance that was never updated.
         * 
         * @see #getProperties()
         * @see #getLastUpdate()
         * 
         * @return a record with empty properties and {@link Principal#NEVER_REFRESHED}
         *      as the timestamp
         */
        public static final Data emptyInstance() {
            return emptyInstance(Principal.NEVER_REFRESHED);
        }
        
        /**
         * Create a new empty instance with the specified update timestamp.
         * 
         * @see #getProperties()
         * 
         * @param date the last update time
         * @return a record with empty properties and the last update time
         */
        public static final Data emptyInstance(Date date) {
            return new Data(ImmutableMap.of(), date);
        }
        
        private final Map<? super String, ?> properties;
        private final Date date;
        private String jsonEncoding;

        /**
         * Create a new instance.
         * 
         * @param properties the properties to use internally
         * @param date the last update time
         */
        public Data(Map<? super String, ?> properties, Date date) {
            super();
            this.properties = properties;
            this.date = date;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            
            // A time of zero is shown as "[never]"; this assumes NEVER_REFRESHED is the epoch. A
            // null date would throw here.
            if (this.date.getTime() == 0) {
                ret.append("[never]");
            } else {
                ret.append(this.date);
            }
            ret.append(": ");
            
            if (this.properties.isEmpty()) {
                ret.append("{none}");
            } else {
                ret.append(CollectionsUtil.safeToString(this.properties));
            }
            return ret.toString();
        }
        
        /**
         * @return the date last updated.
         */
        public final Date getLastUpdate() {
            return date;
        }

        /**
         * Get the a view of the properties managed by this data object.
         * 
         * @return read only view of the data object.
         */
        public final Map<? super String, ?> getProperties() {
            // The view wraps the live map, so later changes made by whoever supplied that map
            // remain visible through it.
            return Collections.unmodifiableMap(this.properties);
        }
        
        /**
         * Get the JSON representation of the properties managed by this data
         * object.
         * 
         * @return the JSON encoding of the properties.
         */
        public final String getPropertiesJson() {
            // The encoding is computed once and cached; this only stays correct while the
            // properties map is not changed after construction, since Data keeps the caller's map
            // rather than copying it.
            if (this.jsonEncoding == null) {
                this.jsonEncoding = createJsonEncoding();
            }
            
            return this.jsonEncoding;
        }
        
        private final String createJsonEncoding() {
            final StringWriter sw = new StringWriter();
            
            try {
                JSONUtil.writePropertiesAsJsonEncoding(sw, this.properties, true);
            } catch (IOException ex) {
                /*
                 * We know this is a StringWriter, so we won't get an IOException.
                 */
                throw new TractionRuntimeException(ex);
            }
            
            sw.flush();
            return sw.toString();
        }
        
        /**
         * Merge another data object into this one for update. This will use all
         * the properties from the other object and will replace any existing
         * properties, except that it will not put null values.
         * 
         * @param otherData the object to merge into this one for updating
         * @return the merged data to update the record with
         */
        public final Data mergeForUpdate(Data otherData) {
            // The copy keeps the insertion order of this object's keys, so keys that are only in
            // the other object are appended after the existing ones.
            final Map<Object, Object> mergedProperties = new LinkedHashMap<>(this.properties);
            for (Map.Entry<? super String, ?> merge : otherData.properties.entrySet()) {
                // Each key from the other object either replaces the current value or, via
                // putOrRemove, takes the key out of the merged map, so a null value in an update
                // stands for deletion rather than being stored.
                CollectionsUtil.putOrRemove(mergedProperties, merge.getKey(), merge.getValue());
            }
            // The merged result carries the other object's timestamp and never this one's, so an
            // update always moves the last update time to that of the incoming data.
            return new Data(mergedProperties, otherData.date);
        }
        
        /**
         * If any properties have null values, strip them out.
         * @return a data objects with no null values in the properties.
         */
        public final Data removeNulls() {
            boolean foundNullValue = false;
            final Map<Object, Object> newProperties = new LinkedHashMap<>();
            for (Map.Entry<? super String, ?> e : this.properties.entrySet()) {
                Object value = e.getValue();
                if (value ==  null) {
                    if (foundNullValue == false) {
                        foundNullValue = true;
                    }
                    continue;
                }
                
                newProperties.put(e.getKey(), value);
            }
            
            // A new Data is built only when a null was seen; newProperties holds the same entries
            // as before, in the same order, minus the null-valued ones.
            if (foundNullValue) {
                return new Data(newProperties, this.date);
            } else {
                return this;
            }
        }
        
    }
    
    /**
     * Create an empty instance.
     * 
     * @param principalTypeName the principal type to create
     * @param objectType the object type to create
     * @param id the id to create
     * @param dataType the data type to create
     * @return create an empty instance
     */
    public static final PrincipalMetadataCollectionRecord createEmptyInstance(
            String principalTypeName, Principal.ObjectType objectType, String id,
            PrincipalMetadataCollectionType dataType) {
        
        final PrincipalEncodingParts encodingParts = 
                DefaultPrincipalEncodingParts.forParts(principalTypeName, objectType, id);
        return createEmptyInstance(encodingParts, dataType);
    }

    /**
     * Create an empty instance with the specified encoding parts and datatype.
     * 
     * @param encodingParts the encoding parts to use
     * @param dataType the data type
     * @return the new instance.
     */
    public static final PrincipalMetadataCollectionRecord createEmptyInstance(
            PrincipalEncodingParts encodingParts, PrincipalMetadataCollectionType dataType) {
        
        return new PrincipalMetadataCollectionRecord(
                encodingParts, dataType, Data.emptyInstance());
    }
    
    /**
     * Create a new instance from {@link Column column values}.
     * 
     * @param rowColumns the columns from the table, must be non-null
     * @return the new object from the values.
     * @throws NullPointerException if the map is null
     * @throws IllegalArgumentException if the data contains unknown dataype
     */
    public static final PrincipalMetadataCollectionRecord fromRowData(Map<String, String> rowColumns) {
        Objects.requireNonNull(rowColumns, "row data");
        
        // The lookup returns null for a missing column as well as for an unknown name, and both
        // are rejected below.
        final PrincipalMetadataCollectionType dataType = getDataType(rowColumns);
        if (dataType == null) {
            throw new IllegalArgumentException("Missing or invalid value for "
                    + Column.DATA_TYPE.getColumnName() + " column.");
        }
        
        return new PrincipalMetadataCollectionRecord(
                getEncodingParts(rowColumns), dataType, getDataFromRowData(rowColumns));
    }

    /**
     * Create an instance from the specified values.
     * 
     * @param encodingParts the encoding parts to use
     * @param dataType the data type to use
     * @param data the record data to wrap
     * @param date the last update time
     * @return the new record.
     */
    public static final PrincipalMetadataCollectionRecord createInstance(
            PrincipalEncodingParts encodingParts, PrincipalMetadataCollectionType dataType,
            Map<? super String, ?> data, Date date) {

        return new PrincipalMetadataCollectionRecord(encodingParts, dataType, new Data(data, date));
    }
    
    /**
     * Create an instance from the specified metadata collection.
     * 
     * @param data the metadata collection to wrap, must be non-null
     * @return the new record.
     */
    public static final PrincipalMetadataCollectionRecord createInstance(
            PrincipalMetadataCollection data) {
        
        Objects.requireNonNull(data, "ExternalPrincipalMetadataCollection");
        
        return new PrincipalMetadataCollectionRecord(
                data.getEncodingParts(), data.getType(),
                new Data(data.asMap(), data.getLastUpdated()));
    }
    
    private static final PrincipalMetadataCollectionType getDataType(Map<String, String> rowColumns) {
        return ConfigurationManager.getUserDirectories()
                .getPrincipalMetadataCollectionType(rowColumns.get(Column.DATA_TYPE.getColumnName()));
    }
    
    private static final DefaultPrincipalEncodingParts getEncodingParts(Map<String, String> rowColumns) {
        return DefaultPrincipalEncodingParts.forParts(
                rowColumns.get(Column.PRINCIPAL_TYPE.getColumnName()),
                rowColumns.get(Column.OBJECT_TYPE.getColumnName()),
                rowColumns.get(Column.ID.getColumnName()));
    }
    
    /**
     * An absent DATA column reads as "{}", but a present null value still passes through
     * getOrDefault, so the null check is what yields empty properties in that case.
     */
    private static final Data getDataFromRowData(Map<String, String> rowColumns) {
        final Properties properties = new Properties();
        
        final String jsonStr = rowColumns.getOrDefault(Column.DATA.getColumnName(), "{}");
        if (jsonStr != null) {
            try {
                JSONUtil.loadJsonObjectProperties(properties, new StringReader(jsonStr));
            } catch (IOException ex) {
                /*
                 * We really shouldn't ever get the I/O error when reading from a string.
                 */
                Debug.logError(ex, "Failed to process JSON " + jsonStr);
            }
        }
        
        final String dateStr = rowColumns.get(Column.LAST_UPDATE.getColumnName());
        final Date date;
        if (dateStr == null){
            // A missing timestamp and an unparseable one both fall back to NEVER_REFRESHED, so a
            // bad value in the row reads as "never updated" rather than failing.
            date = Principal.NEVER_REFRESHED;
        } else {
            date = JdbcUtil.getParsedDate(dateStr, 
                    () -> Principal.NEVER_REFRESHED);
        }
        
        return new Data(properties, date);
    }
    
    private final PrincipalEncodingParts principalEncodingParts;
    private final PrincipalMetadataCollectionType dataType;
    private final Data data;

    /**
     * Create an instance with all final values.
     */
    private PrincipalMetadataCollectionRecord(
            PrincipalEncodingParts principalEncodingParts, PrincipalMetadataCollectionType dataType, Data data) {
        this.principalEncodingParts = principalEncodingParts;
        this.dataType = dataType;
        this.data = data;
    }

    @Override
    public final String toString() {
        // Builds the encoding on every call, so this fails if the encoding parts are null.
        return "ExternalPrincipalRecord:" + this.principalEncodingParts.getEncoding()
                + "{" + this.dataType + ": " + this.data + "}";
    }
    
    /**
     * Data does not override equals, so two records compare equal only when they share the same
     * Data instance. The same applies to hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof PrincipalMetadataCollectionRecord) {
            final PrincipalMetadataCollectionRecord otherRecord = ((PrincipalMetadataCollectionRecord) other);
            
            if (Objects.equals(this.principalEncodingParts, otherRecord.principalEncodingParts) == false) {
                return false;
            }
            
            if (Objects.equals(this.dataType, otherRecord.dataType) == false) {
                return false;
            }
            
            if (Objects.equals(this.data, otherRecord.data) == false) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        return Objects.hash(this.principalEncodingParts, this.dataType, this.data);
    }

    public final PrincipalEncodingParts getEncodingParts() {
        return this.principalEncodingParts;
    }
    
    public final String getPrincipalTypeName() {
        return this.principalEncodingParts.getPrincipalTypeName();
    }
    
    public final char getObjectType() {
        // Only the first character of the encoding part is returned; this assumes that part is
        // never empty.
        return this.principalEncodingParts.getObjectType().getEncodingPart().charAt(0);
    }
    
    public final String getId() {
        return this.principalEncodingParts.getId();
    }
    
    public final PrincipalMetadataCollectionType getDataType() {
        return this.dataType;
    }
    
    public final Data getData() {
        return this.data;
    }
    
    public final boolean isValid() {
        if (this.principalEncodingParts.isValid()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check that the principal encoding parts are valid for writing.
     * 
     * @throws IllegalArgumentException if the encoding parts are invalid
     */
    public final void checkValidForWritingX() {
        if (this.principalEncodingParts.isValid() == false) {
            throw new IllegalArgumentException("Invalid principal encoding parts " + principalEncodingParts + ".");
        }        
    }
    
    /**
     * Return a record that can be saved instead of updated, so that we avoid
     * storing null values in the record.
     * 
     * @see Data#removeNulls()
     * 
     * @return a "save" safe record
     */
    public final PrincipalMetadataCollectionRecord withDataForSaveInsteadOfUpdate() {
        // The identity comparison relies on removeNulls returning the very same instance when
        // there were no nulls, which avoids allocating a new record.
        final Data dataWithoutNulls = this.data.removeNulls();
        if (dataWithoutNulls == this.data) {
            return this;
        }
        
        return new PrincipalMetadataCollectionRecord(this.principalEncodingParts, this.dataType, dataWithoutNulls);
    }

    /**
     * Merge the specified data with this record
     * @param data the data to merge into this record's data
     * @return a new record with the merged data
     */
    public final PrincipalMetadataCollectionRecord mergeDataForUpdate(Data data) {
        Objects.requireNonNull(data, "PrincipalMetadataCollectionRecord.Data");
        
        return new PrincipalMetadataCollectionRecord(this.principalEncodingParts, this.dataType,
                this.data.mergeForUpdate(data));
    }
    
}
