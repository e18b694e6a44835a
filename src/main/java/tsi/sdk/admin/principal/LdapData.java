/*
 * Holds the directory attributes of one principal, together with a lookup state and a refresh
 * time. The attributes are distinguished name, account name, common name, SID, email addresses and
 * whether the principal is a group. Instances are built from live LDAP attributes by
 * createInstance, from stored properties by load, or as placeholders for principals that could not
 * be, or have not yet been, looked up. save writes the fields back under the keys that load reads,
 * and isEligibleForPersistence limits saving to valid data. All fields are final, so a refresh
 * produces a new instance rather than changing this one.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public final class LdapData implements Principal_.MetadataObject {

    /**
     * Fixed estimate returned by getApproximateByteSize for every instance, however many email
     * addresses it holds or however long its strings are.
     */
    public static final int APPROXIMATE_BYTE_SIZE_ESTIMATE = 250;

    /**
     * Property keys shared by save and load; renaming one means data saved under the old key is no
     * longer found when loading.
     */
    private static final String PROP_NAME_VALID          = "valid";
    private static final String PROP_NAME_LDAP_NAME      = "dn";
    private static final String PROP_NAME_SAM_ACCOUNT_NAME = "sam_an";
    private static final String PROP_NAME_GROUP          = "group";
    private static final String PROP_NAME_CN             = "cn";
    private static final String PROP_NAME_SID            = "sid";
    private static final String PROP_NAME_EMAIL_ADDRESSES = "email";

    /**
     * Only VALID_AND_COMPLETE and INVALID survive a save and load round trip, because only a
     * boolean is persisted.
     */
    private final State state;
    private final String ldapName;
    private final String sAMAccountName;
    private final boolean group;
    private final String cn;
    private final String sid; /* stored as a lowercase string */
    private final ImmutableSet<String> emailAddresses;
    private final Date lastRefreshed;

    /**
     * Returns null when no "valid" property exists, which marks a subset that was never saved.
     * Otherwise the stored boolean maps true to VALID_AND_COMPLETE and false to INVALID, so
     * AWAITING_LOOKUP and LOOKUP_FAILED are never restored. The refresh time comes from the
     * collection's last-updated date rather than from a stored field.
     */
    public static final LdapData load(PrincipalMetadataCollection ldapDataSubset) {
        GetProperty prop = ldapDataSubset.asGetProperty();
        if (!prop.hasProperty(PROP_NAME_VALID))
            return null;

        return new LdapData(
                SimpleProperties.loadBoolean(prop, PROP_NAME_VALID) ? State.VALID_AND_COMPLETE : State.INVALID,
                SimpleProperties.loadString(prop, PROP_NAME_LDAP_NAME),
                SimpleProperties.loadString(prop, PROP_NAME_SAM_ACCOUNT_NAME),
                SimpleProperties.loadBoolean(prop, PROP_NAME_GROUP),
                SimpleProperties.loadString(prop, PROP_NAME_CN),
                SimpleProperties.loadString(prop, PROP_NAME_SID),
                ImmutableSet.copyOf(SimpleProperties.loadSet(prop, PROP_NAME_EMAIL_ADDRESSES)),
                ldapDataSubset.getLastUpdated());
    }

    /**
     * Placeholder for an account name that could not be resolved: no DN, no SID, no addresses, a
     * common name of "Unknown" and a refresh time of the current moment.
     */
    public static final LdapData createInvalidInstanceWithAccountName(String sAMAccountName) {
        return new LdapData(State.INVALID, null, sAMAccountName, false, "Unknown", null, ImmutableSet.of(), new Date());
    }

    public static final LdapData createInvalidInstanceWithLdapName(String ldapName) {
        return new LdapData(State.INVALID, ldapName, null, false, "Unknown", null, ImmutableSet.of(), new Date());
    }

    /**
     * Marks a DN whose attributes have not been fetched yet. Its refresh time is
     * Principal_.NEVER_REFRESHED instead of now, and its AWAITING_LOOKUP state makes it ineligible
     * for persistence.
     */
    public static final LdapData createIncompleteInstanceWithLdapName(String ldapName) {
        return new LdapData(State.AWAITING_LOOKUP, ldapName, null, false, "Unknown", null, ImmutableSet.of(), Principal_.NEVER_REFRESHED);
    }

    /**
     * Creates an instance with all of the fields initialized. This should only be used for testing, otherwise
     * we should just directly read and set the attributes from an LDAP object.
     * @param ldapName The ldap distinguished name
     * @param sAMAccountName Account name
     * @param group Whether it's an account or group object
     * @param cn Common Name
     * @param sid Security Identifier
     * @param emailAddresses The user's email addresses
     * @param lastRefreshed When the data was last refreshed
     * @return The created LdapData
     */
    public static final LdapData createValidInstanceForTesting(String ldapName,
                                                               String sAMAccountName,
                                                               boolean group,
                                                               String cn,
                                                               String sid,
                                                               ImmutableSet<String> emailAddresses,
                                                               Date lastRefreshed) {
        return new LdapData(State.VALID_AND_COMPLETE, ldapName, sAMAccountName, group, cn, sid, emailAddresses, lastRefreshed);
    }

    /**
     * Detects whether the given LDAP attributes represents a group object.
     * @param config The LDAP configuration being used
     * @param ldapAttrs The set of attributes representing an LDAP object. This does not need to have all of
     * the required attribute values present, just ObjectClass should be OK.
     * @return True if this is a group object, false if not
     */
    public static boolean isGroup(LdapConfig config, LdapAttributes ldapAttrs) {
        // Matches only the exact value "group" among the object class values, which are read from
        // whichever attribute key the configuration names.
        return ldapAttrs.getAsSet(config.getObjectClassKey()).contains("group");
    }

    /**
     * Returns null for null attributes. The common name comes from the group-name key for groups
     * and from the full-name key otherwise, defaulting to "Unknown". Every non-null result is
     * VALID_AND_COMPLETE, even when the SID or account name is missing.
     */
    public static final LdapData createInstance(LdapConfig config, LdapAttributes ldapAttrs) {
        if (ldapAttrs == null) {
            return null;
        }

        boolean group = isGroup(config, ldapAttrs);

        String sAMAccountName = SimpleProperties.loadString(ldapAttrs, config.getAccountKey());
        String cn = SimpleProperties.loadString(ldapAttrs, group ? config.getGroupNameKey() : config.getFullNameKey(), "Unknown");

        String sid;
        // The SID is read from the binary form of objectSid; when the attribute is absent, the SID
        // stays null.
        Attribute sidAttribute = ldapAttrs.get("objectSid;binary");
        try {
            if (sidAttribute == null) {
                sid = null;

            } else {
                // The raw value is cast to a byte array, and the converted SID is lowercased to
                // keep the lower-case rule stated on the field.
                byte[] rawAttribContents = (byte[]) sidAttribute.get();
                sid = ActiveDirectoryID.getSIDAsString(rawAttribContents).toLowerCase();
            }

        } catch (NamingException e) {
            Debug.logWarning(Debug.extidentity, e, "Failed to retrieve objectSid from CN " + cn);
            sid = null;
        }

        String ldapName = ldapAttrs.getLdapName();

        // Emails are copied into an immutable set, and the refresh time is the moment of
        // conversion.
        return new LdapData(State.VALID_AND_COMPLETE,
                            ldapName,
                            sAMAccountName,
                            group,
                            cn,
                            sid,
                            ImmutableSet.copyOf(ldapAttrs.getAsSet(config.getEmailKey())),
                            new Date());
    }

    private LdapData(State state,
                     String ldapName,
                     String sAMAccountName,
                     boolean group,
                     String cn,
                     String sid,
                     ImmutableSet<String> emailAddresses,
                     Date lastRefreshed) {

        this.state = state;
        this.ldapName = ldapName;
        this.sAMAccountName = sAMAccountName;
        this.group = group;
        this.cn = cn;
        this.sid = sid;
        this.emailAddresses = emailAddresses;
        this.lastRefreshed = lastRefreshed;
    }

    @Override
    public final Date getLastRefreshed() {
        return this.lastRefreshed;
    }

    @Override
    public final void save(GetPutProperty subset) {
        // Only the valid flag is stored, not the full state, so an AWAITING_LOOKUP instance saved
        // here would reload as INVALID.
        SimpleProperties.saveBoolean(subset, PROP_NAME_VALID, state == State.VALID_AND_COMPLETE);
        SimpleProperties.saveString(subset, PROP_NAME_LDAP_NAME, ldapName);
        SimpleProperties.saveString(subset, PROP_NAME_SAM_ACCOUNT_NAME, sAMAccountName);
        SimpleProperties.saveBoolean(subset, PROP_NAME_GROUP, group);
        SimpleProperties.saveString(subset, PROP_NAME_CN, cn);
        /* NB: SID is not saved */
        SimpleProperties.saveListSingleProperty(subset, PROP_NAME_EMAIL_ADDRESSES, emailAddresses, true, false);
    }

    @Override
    public final int getApproximateByteSize() {
        return APPROXIMATE_BYTE_SIZE_ESTIMATE;
    }

    public final String getLdapName() {
        return this.ldapName;
    }

    public final boolean isGroup() {
        return this.group;
    }

    /**
     * Maps the group flag to the standard GROUP or USER type; no other object type is produced.
     */
    public final Principal.ObjectType getObjectType() {
        return isGroup() ? Principal.StandardObjectType.GROUP : Principal.StandardObjectType.USER;
    }

    public final String getSAMAccountName() {
        return this.sAMAccountName;
    }

    public final String getCommonName() {
        return this.cn;
    }

    /**
     * Gets the SID as a lower case String.
     * @return The SID, or null if none is known.
     */
    public final String getSID() {
        return this.sid;
    }

    public final Set<String> getEmailAddresses() {
        return this.emailAddresses;
    }

    public final boolean isValidAndComplete() {
        return state == State.VALID_AND_COMPLETE;
    }

    public final boolean isInvalid() {
        return state == State.INVALID;
    }

    public final boolean lookupFailed() {
        return state == State.LOOKUP_FAILED;
    }

    public final boolean awaitingLookup() {
        return state == State.AWAITING_LOOKUP;
    }

    /**
     * Joins the state and each labelled field with "; ", printing "(NONE)" for null strings and
     * the emails comma-separated. For example, the account-name placeholder for jdoe gives
     * LdapData:{INVALID; DN: (NONE); sAMAccountName: jdoe; Object type: User; CN: Unknown; SID:
     * (NONE); Email: ...}.
     */
    public final String toDebugString() {
        return "LdapData:{" + StringUtil.join(Arrays.asList(state,
                                                            "DN: " + (this.ldapName == null ? "(NONE)" : this.ldapName),
                                                            "sAMAccountName: " + (this.sAMAccountName == null ? "(NONE)" : this.sAMAccountName),
                                                            "Object type: " + (this.group ? "Group" : "User"),
                                                            "CN: " + (this.cn == null ? "(NONE)" : this.cn),
                                                            "SID: " + (this.sid == null ? "(NONE)" : this.sid),
                                                            "Email: " + StringUtil.join(this.emailAddresses, ",")), "; ") + "}";
    }

    public final boolean isEligibleForPersistence() {
        /* We only want to save fully valid data */
        return isValidAndComplete();
    }

    private enum State {
        AWAITING_LOOKUP,
        VALID_AND_COMPLETE,
        INVALID,
        LOOKUP_FAILED;
    }

}
