package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.AbstractStaticLdapQueryFilterArgument;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.HexUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Uniquely identifies a user or group within Active Directory by its GUID.
 */
public final class ActiveDirectoryGUID extends ActiveDirectoryID {
    private static final String PROP_NAME_GUID = "guid";
    private static final String FILTER_FORMAT_GUID_BINARY = "(objectGUID;binary={0})";

    private final GUID guid;

    /**
     * Holds GUID bytes and their string form; an invalid GUID keeps whatever was supplied so it
     * can still be logged and compared.
     */
    private static final class GUID {
        private final byte[] data;
        private final String str;
        private final boolean valid;

        /**
         * Creates a GUID using a LDAP attributes
         * @param attrs the LDAP attributes
         * @return a new GUID
         */
        public static final GUID create(final LdapAttributes attrs) {
            // Every failure path returns an invalid GUID rather than null, so callers never need a
            // null check.
            if (attrs == null) {
                Debug.logWarning(Debug.extidentity, new NullPointerException(), "No LdapAttributes");
                return createEmptyInvalid();
            }

            final byte[] guid = getGuid(attrs);
            if (guid == null) {
                return createEmptyInvalid();
            }
            else {
                return create(guid, "LDAP attributes");
            }
        }

        /**
         * Creates a GUID using a principal's meta data
         * @param adidData the metadata
         * @return a new GUID
         */
        public static final GUID create(final PrincipalMetadataCollection adidData) {
            return create(adidData.asGetProperty().getProperty(PROP_NAME_GUID), adidData.toString());
        }

        /**
         * Creates a GUID using a GUID string
         * @param guidStr the GUID string
         * @return a new GUID
         */
        public static final GUID create(final String guidStr) {
            return create(guidStr, "unspecified");
        }

        /**
         * Creates a GUID using a GUID string
         * @param guidStr the GUID string
         * @param debugSourceName the debug name
         * @return a new GUID
         */
        public static final GUID create(final String guidStr, final String debugSourceName) {
            if (guidStr == null) {
                Debug.logWarning(Debug.extidentity, new NullPointerException("GUID string"), "No GUID string specified (source: " + debugSourceName + ")");
                return createEmptyInvalid();
            }
            final byte[] guid = string2guid(guidStr);
            if (guid == null) {
                Debug.logWarning(Debug.extidentity, new IllegalArgumentException(guidStr),
                        "Could not convert GUID string '" + guidStr + "' to bytes (source: " + debugSourceName + ")");
                // Keeps the unparsable string so getId() still returns what was supplied, while
                // the bytes stay empty.
                return createInvalid(guidStr);
            }

            return create(guid, guidStr, debugSourceName);
        }

        /**
         * Creates a GUID using GUID bytes
         * @param guid the GUID bytes
         * @return a new GUID
         */
        public static final GUID create(final byte[] guid, final String sourceDebugName) {
            final String guidStr = guid2string(guid);
            if (guidStr == null) {
                final String guidBytesStr = Arrays.toString(guid);
                Debug.logWarning(Debug.extidentity, new IllegalArgumentException(guidBytesStr), "Failed to convert GUID to string for bytes " + guidBytesStr + " (source: " + sourceDebugName + ")");
                // The bytes are kept with an empty string, so getId() returns "" for this GUID.
                return createInvalid(guid);
            }
            else {
                return create(guid, guidStr, sourceDebugName);
            }
        }

        /**
         * Creates a GUID for an empty string, which is invalid
         * @return a new GUID
         */
        public static final GUID createEmptyInvalid() {
            // Empty bytes make isMissing() true, which makes findAttributes skip the GUID search.
            return createInvalid(ArrayUtils.EMPTY_BYTE_ARRAY);
        }

        /**
         * Creates an invalid GUID
         * @param data the GUID byte data
         * @return a GUID that is invalid
         */
        public static final GUID createInvalid(final byte[] data) {
            return new GUID(data, "", false);
        }

        /**
         * Creates an invalid GUID
         * @param str the GUID as a string
         * @return a GUID that is invalid
         */
        public static final GUID createInvalid(final String str) {
            return new GUID(ArrayUtils.EMPTY_BYTE_ARRAY, str, false);
        }

        /**
         * Creates a GUID, valid only if it has 16 bytes
         * @param guid the GUID as bytes
         * @param guidStr the GUID as a string
         * @param sourceDebugName the source for debugging
         * @return a new GUID
         */
        private static final GUID create(final byte[] guid, final String guidStr, final String sourceDebugName) {
            // A wrong byte count still keeps both forms but marks the GUID invalid; only exactly
            // 16 bytes is valid.
            if (guid.length != 16) {
                Debug.logWarning(Debug.extidentity, new IllegalArgumentException("byte count " + guid.length + ", not 16"),
                        "Wrong number of bytes in GUID " + ArrayUtils.toString(guid) + " (source: " + sourceDebugName + ")");
                return new GUID(guid, guidStr, false);
            }
            else {
                return new GUID(guid, guidStr, true);
            }
        }

        /**
         * Creates a new GUID
         * @param data the GUID as bytes
         * @param str the GUID as a string
         * @param valid whether the GUID is valid or not
         */
        private GUID(final byte[] data, final String str, final boolean valid) {
            this.str = str;
            this.data = data;
            this.valid = valid;
        }

        /**
         * The equality of two GUID objects (based on if they share the same byte data)
         * @param other another object
         * @return whether the objects are equal or not
         */
        @Override
        public final boolean equals(final Object other) {
            // Equality uses only the bytes; the string and the valid flag are ignored, so all
            // GUIDs with empty bytes are equal to each other.
            if (other instanceof GUID) {
                final GUID otherId = (GUID) other;
                if (Arrays.equals(data, otherId.data)) {
                    return true;
                }
                else {
                    return false;
                }

            }
            else {
                return false;
            }
        }

        /**
         * Returns a hash code for this GUID
         * @return a hash code
         */
        @Override
        public final int hashCode() {
            // Uses the first four bytes as a big-endian-like int; bytes are sign-extended before
            // shifting, so, e.g., bytes {0,0,0,-1} hash to -1.
            if (data.length < 4){
                return Arrays.hashCode(data);
            }
            else {
                return (data[0] << 24) + (data[1] << 16) + (data[2] << 8) + data[3];
            }
        }

        /**
         * Returns a string representation of this GUID
         * @return a string
         */
        @Override
        public final String toString(){
            return '{' + str + '/' + Arrays.toString(data) + '}';
        }

        /**
         * Returns the bytes of the GUID
         * @return an array of bytes
         */
        public final byte[] asBytes(){
            // Returns a copy so callers cannot change the stored bytes.
            return Arrays.copyOf(data, data.length);
        }

        /**
         * Returns the GUID string
         * @return the GUID string
         */
        public final String asIdString() {
            return str;
        }

        /**
         * Checks whether the GUID is valid
         * @return A boolean
         */
        public final boolean isValid() {
            return valid;
        }

        public final boolean isMissing() {
            return (data.length == 0);
        }

        /**
         * Calculates the estimated bytes used by this data
         * @return a byte count
         */
        public final int bytesize() {
            // Fixed 12-byte estimate plus one per byte and one per character.
            return 12 + data.length + str.length();
        }
    }

    /**
     * A GUID ldap query filter argument
     */
    protected static final class GUIDLdapQueryFilterArgument extends AbstractStaticLdapQueryFilterArgument<byte[]> {
        /**
         * Constructor
         * @param guid the GUID filter argument value
         */
        public GUIDLdapQueryFilterArgument(final byte[] guid) {
            super(guid);
        }

        /**
         * Gets the objectGUID attribute name
         * @return the name
         */
        @Override
        public final String getName() {
            return "objectGUID;binary";
        }

        @Override
        public final String valueToString() {
            return guid2string(value);
        }
    }

    /**
     * Extracts the GUID bytes from a set of LDAP attributes
     * @param attrs the LDAP attributes
     * @return a byte array
     */
    public static final byte[] getGuid(final LdapAttributes attrs) {
        // Returns null, after a warning, for a missing attribute, a failed read or a value that is
        // not a byte[].
        final Attribute guidAttr = attrs.get("objectGUID;binary");
        if(guidAttr == null) {
            Debug.logWarning(Debug.extidentity, new NullPointerException("objectGUID;binary attribute"), "No objectGUID;binary attribute was available");
            return null;
        }
        final Object o;
        try {
            o = guidAttr.get();
        }
        catch (NamingException e) {
            Debug.logWarning(Debug.extidentity, e, "Failed to retrieve GUID bytes from LDAP attributes " + attrs);
            return null;
        }
        catch (NoSuchElementException e) {
            Debug.logWarning(Debug.extidentity, e, "The objectGUID;binary  bytes from LDAP attributes " + attrs);
            return null;
        }
        try {
            // The cast is the only step that can throw ClassCastException here.
            return (byte []) o;
        }
        catch (ClassCastException e) {
            Debug.logWarning(Debug.extidentity, e, "The GUID attribute value " + o + " must be a byte[].");
            return null;
        }
    }

    /**
     * Extracts the GUID string from a set of LDAP attributes
     * @param attrs the LDAP attributes
     * @return a string representation of the GUID
     */
    public static final String getGuidString(final LdapAttributes attrs) {
        final byte[] guid = getGuid(attrs);
        if (guid == null) {
            // A missing GUID gives "" rather than null.
            return "";
        }
        else {
            return guid2string(guid);
        }
    }

    /**
     * Creates an instance from the supplied LDAP attributes
     * @param type the AD type
     * @param attrs the LDAP attributes
     * @return a new instance of this class, containing data from the
     * supplied LDAP attributes
     */
    public static final ActiveDirectoryGUID createInstance(final ActiveDirectoryType type, final LdapAttributes attrs) {
        // The GUID may be invalid; the LDAP attributes are still stored if none were set.
        final ActiveDirectoryGUID ret = new ActiveDirectoryGUID(type, attrs.getLdapName(), GUID.create(attrs));
        ret.setLdapAttributesIfUnset(attrs);
        return ret;
    }

    /**
     * Create an instance from the supplied GUID string
     * @param type the AD type
     * @param guidStr the GUID string
     * @return a new instance of this class for the supplied GUID
     */
    public static final ActiveDirectoryGUID createInstanceForGUID(final ActiveDirectoryType type, final String guidStr) {
        // No LDAP name is known, so lookups must go through the GUID search.
        return new ActiveDirectoryGUID(type, null, GUID.create(guidStr));
    }

    /**
     * Creates an instance from the supplied LDAP data and guid for testing purposes
     * @param type the AD type
     * @param data the LDAP data
     * @param guid the guid
     * @return a new instance of this class, containing the
     * supplied LDAP data
     */
    public static final ActiveDirectoryGUID createInstanceForTesting(final ActiveDirectoryType type, final LdapData data, final byte[] guid) {
        final ActiveDirectoryGUID ret = new ActiveDirectoryGUID(type, data.getLdapName(),GUID.create(guid, "test data"));
        ret.setLdapDataIfUnset(data);
        return ret;
    }

    /**
     * Creates an instance for testing
     * @param adType the AD type
     * @param guidStr the GUID string
     * @return an instance of this class
     */
    public static final ActiveDirectoryGUID createInstanceForTestingForGUID(final ActiveDirectoryType adType, final String guidStr) {
        return new ActiveDirectoryGUID(adType, null, GUID.create(guidStr, "test data"));
    }

    /**
     * Creates an instance for testing
     * @param adType the AD Type
     * @param ldapName the name
     * @return an instance of this class
     */
    public static final ActiveDirectoryGUID createInstanceForTestingForDN(final ActiveDirectoryType adType, final String ldapName) {
        // Has only an LDAP name and an empty GUID, so equality and getId() do not tell such
        // instances apart.
        return new ActiveDirectoryGUID(adType, ldapName, GUID.createEmptyInvalid());
    }

    /**
     * Loads a new instance from the supplied data
     * @param ldapName the LDAP name
     * @param adidData the metadata
     * @return the new instance
     */
    public static final ActiveDirectoryGUID load(final ActiveDirectoryType adType, final String ldapName, final PrincipalMetadataCollection adidData) {
        return new ActiveDirectoryGUID(adType, ldapName, GUID.create(adidData));
    }

    /**
     * Used to convert a byte array GUID to a string
     * @param guid the GUID as a byte array
     * @return the GUID as a string
     */
    public static final String guid2string(final byte[] guid) {
        return HexUtil.getEncodedString(guid);
    }

    /**
     * Converts a string to a byte array
     * @param str the string to convert
     * @return the string as a byte array
     */
    public static final byte[] string2guid(final String str) {
        return HexUtil.getHexDecodedBytes(str);
    }

    /**
     * Constructor
     * @param ldapName the LDAP name, if known
     * @param guid the GUID
     */
    private ActiveDirectoryGUID(final ActiveDirectoryType adType, final String ldapName, final GUID guid) {
        super(adType, ldapName);
        this.guid = guid;
    }

    /**
     * Checks to see if this objects is equal to another (based on the GUIDs of both)
     * @param other another object
     * @return whether this object is equal to another or not
     */
    @Override
    public final boolean equals(final Object other) {
        // Equality and hash use only the GUID, not the LDAP name or type.
        if (other instanceof ActiveDirectoryGUID) {
            return guid.equals(((ActiveDirectoryGUID)other).guid);
        }
        else {
            return false;
        }
    }

    /**
     * Returns a hash code for this object
     * @return a hash code
     */
    @Override
    public final int hashCode() {
        return guid.hashCode();
    }

    /**
     * Calculates an estimation of the space this object holds in memory
     * @return the number of bytes in memory approximately used to hold
     * objects of this class
     */
    @Override
    public final long bytesize() {
        // The 4 adds the estimate for the guid field.
        return super.bytesize() +
                4 +
                guid.bytesize();
    }

    /**
     * Retrieves this object's LDAP attributes metadata
     * @param attributes the attribute names to fetch
     * @param options the query options
     * @return the attributes
     */
    @Override
    public LdapAttributes findAttributes(final String[] attributes, final Set<LdapQueryOption> options) {
        final LdapConnector ldap = adType.getLdapConnector();
        final String ldapName = getCurrentLdapName();
        // A known LDAP name is preferred over a GUID search.
        if (ldapName != null) {
            return ldap.getAttributesOf(ldapName, attributes, options);
        }
        else if (guid.isMissing()) {
            return null;
        }
        else {
            // An invalid but non-empty GUID is still queried, with a warning.
            if (!guid.isValid()) {
                Debug.logWarning(new IllegalArgumentException(guid.toString()), "This does not appear to be a valid GUID, so this LDAP query is unlikely to produce any results");
            }
            return ldap.findAttributesSingle(FILTER_FORMAT_GUID_BINARY, ImmutableList.of(new GUIDLdapQueryFilterArgument(getGuidBytes())), attributes, getId(), options);
        }
    }


    /**
     * Retrieves this object's ID
     * @return the GUID as a string
     */
    @Override
    public final String getId() {
        // The id is the stored GUID string, which may be "" or unparsable for invalid GUIDs.
        return getGuidString();
    }

    @Override
    protected final ActiveDirectoryID getUpdated(final Date requestedFreshness) {
        return ActiveDirectoryIDService.getIDForGUID(getType(), getId(), true);
    }

    /**
     * Adds additional information to the map holding information about this object
     * @param context the context
     * @param details the information map
     */
    @Override
    public final void addDetails(final Context context, final Map<String, String> details) {
        // The GUID is shown only when the admin check passes.
        if (context.getSecurityManager().checkAdminQ(null)) {
            details.put(i18n.core("acladmin_display_guid_label"), getId());
        }
    }

    /**
     * Gets the guid of the Active Directory Id
     * @return a byte array
     */
    @Override
    public final byte[] getGuidBytes(){
        return guid.asBytes();
    }

    /**
     * Gets the hex string representing the GUID
     * @return a hex string
     */
    @Override
    public final String getGuidString() {
        return guid.asIdString();
    }

    /**
     * Saves the data of this object using a collection of properties
     * @param properties the properties to save to
     * @return always returns true
     */
    @Override
    protected final boolean saveImpl(final GetPutProperty properties) {
        // Saves the string form under "guid", which load reads back through the metadata.
        properties.putProperty(PROP_NAME_GUID, getId());
        return true;
    }

    @Override
    protected LdapData createInvalidLdapData() {
        return LdapData.createInvalidInstanceWithAccountName(getId());
    }
}
