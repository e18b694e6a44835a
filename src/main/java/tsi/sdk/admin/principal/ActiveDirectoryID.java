/*
 * Wraps one directory entry, a user or a group, and loads its directory values lazily through the
 * subclass's findAttributes, keeping them in a volatile LdapData that is replaced whole and never
 * changed in place. The public getters go through getLdapData, which calls ldap_sync to look the
 * entry up once; a failed lookup leaves invalid data so the entry is not queried again. Group
 * memberships and group members are expanded recursively over the memberOf and member attributes.
 * Those results are cached in sets that are built under their own lock and published only once
 * complete. Identity, hashing and the principal encoding all rest on getEncoding, which defaults
 * to the subclass's getId.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.PersistedObject;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;

public abstract class ActiveDirectoryID
    implements Comparable<ActiveDirectoryID>, CacheableObject, PersistedObject
{
    public boolean isValid ()
    {
        // Calling getLdapData first runs the lookup, so this answers false only after the
        // directory has been asked and did not know the entry.
        return !getLdapData ().isInvalid ();
    }

    public abstract LdapAttributes findAttributes (String [] attributes, Set<LdapQueryOption> options);
    public abstract String getId ();
    protected abstract boolean saveImpl (GetPutProperty properties);
    public String getEncoding () { return getId (); }
    public abstract void addDetails (Context context, Map<String,String> details);

    /*
     * Fields
     */
    protected ActiveDirectoryType type;
    /**
     * Holds the type given at construction, while type stays reassignable by subclasses.
     */
    protected final ActiveDirectoryType adType;
    protected String ldapName = null;
    /** The directory values; null until set or looked up. */
    private volatile LdapData ldapData;

    private volatile HashSet<ActiveDirectoryID> memberOfGroups;
    private final Object groupsCompLock = new Object ();

    private volatile TreeSet<ActiveDirectoryID> members;
    private final Object membersCompLock = new Object ();

    public ActiveDirectoryID (ActiveDirectoryType type) { this.type = type; this.adType = type; }
    public ActiveDirectoryID (ActiveDirectoryType type, String ldapName)
    {
        this.type = type;
        this.adType = type;
        this.ldapName = ldapName;
    }

    public String toPrincipalEncoding ()
    {
        // Looks the entry up if needed, since isGroup reads directory data; for a type named corp,
        // a group, and encoding abc, the result is corp:g:abc.
        return type.getName () + ":" + (isGroup () ? "g" : "u") + ":" + getEncoding();
    }

    /**
     * A rough size for caching: 16 plus 8 fixed, plus the estimate of the directory values.
     */
    public long bytesize ()
    {
        long ret = 16;

        if (ldapData != null)
            ret += ldapData.getApproximateByteSize ();

        ret += 8;

        return ret;
    }

    public Principal getPrincipal ()
    {
        UserDirectory directory = type.getUserDirectory ();

        // When the created principal is an Active Directory principal, it takes over whatever this
        // id has already loaded.
        Principal ret = Principal_.create (directory, toPrincipalEncoding ());
        if (ret instanceof AbstractActiveDirectoryPrincipal)
            ((AbstractActiveDirectoryPrincipal) ret).mergeID (this);

        return ret;
    }

    public int hashCode ()
    {
        // Hashing and equality both use only the encoding, so two ids for the same encoding are
        // interchangeable in hash sets whatever else they have loaded.
        return getEncoding ().hashCode ();
    }

    public boolean equals (Object o)
    {
        return (o instanceof ActiveDirectoryID) && getEncoding ().equals (((ActiveDirectoryID) o).getEncoding());
    }

    /*
     * Cache Methods
     */

    public boolean hasValuesFromLdap () { LdapData d = ldapData; return d != null && !d.awaitingLookup (); }

    public boolean merge (ActiveDirectoryID other)
    {
        boolean merged = false;

        // take over whatever the other id has already loaded and this one lacks

        if (memberOfGroups == null && other.memberOfGroups != null)
        {
            // This adopts the other id's set object rather than copying it, so both ids then refer
            // to one set.
            memberOfGroups = other.memberOfGroups;
            merged = true;
        }

        if (members == null && other.members != null)
        {
            members = other.members;
            merged = true;
        }

        // Data marked invalid also counts as loaded here, so an id that already knows the entry is
        // missing does not take the other id's values.
        if (!hasValuesFromLdap () && other.hasValuesFromLdap ())
        {
            copyLdapValuesFrom (other);
            merged = true;
        }

        return merged;
    }

    protected void copyLdapValuesFrom (ActiveDirectoryID other)
    {
        ldapName = other.ldapName;
        ldapData = other.ldapData;
    }

    // orders by cn, then by encoding (both case-insensitive)
    public int compareTo (ActiveDirectoryID other)
    {
        // Sorted sets such as members use this order, so two ids whose common names and encodings
        // differ only in letter case count as one element.
        int ret = String.CASE_INSENSITIVE_ORDER.compare (get_cn (), other.get_cn ());

        if (ret == 0)
            ret = String.CASE_INSENSITIVE_ORDER.compare (getEncoding (), other.getEncoding ());

        return ret;
    }

    public String toString ()
    {
        return getEncoding ();
    }


    /*
     * Ldap Methods
     */

    public void preload () { ldap_sync (); }

    public boolean isGroup () { return getLdapData ().isGroup (); }
    public String get_cn () { return getLdapData ().getCommonName (); }
    public String get_sid () { return getLdapData ().getSID (); }
    public String [] get_mail () { return getLdapData ().getEmailAddresses ().toArray (new String [0]); }
    public String get_sAMAccountName () { return getLdapData ().getSAMAccountName (); }
    public String get_ldapName ()
    {
        // The name may already be known from construction, in which case no directory query is
        // made.
        if (getCurrentLdapName () == null)
            ldap_sync ();

        return getCurrentLdapName ();
    }

    public ActiveDirectoryType getType () { return type; }
    public String getLdapName () { return getCurrentLdapName (); }

    /** The LDAP name known so far, without asking the directory. */
    public String getCurrentLdapName ()
    {
        LdapData d = ldapData;
        // A name found in the directory values wins over the one given at construction.
        return (d != null && d.getLdapName () != null) ? d.getLdapName () : ldapName;
    }

    /** The directory values known so far, without asking the directory; awaiting lookup when none. */
    public LdapData getCurrentLdapData ()
    {
        LdapData d = ldapData;
        // The fallback instance is not stored, so this never changes the id's state and builds a
        // new placeholder on each call without data.
        return d != null ? d : LdapData.createIncompleteInstanceWithLdapName (ldapName);
    }

    public LdapData getLdapData () { return getLdapData (null); }

    /** The directory values, looked up when missing, and refreshed when older than requestedFreshness. */
    public LdapData getLdapData (Date requestedFreshness)
    {
        ensureCompleteData ();
        // Only when a freshness date is given and the stored values are older than it is a newly
        // loaded id fetched.
        if (requestedFreshness != null && Principal_.needsRefresh (ldapData.getLastRefreshed (), requestedFreshness))
        {
            ActiveDirectoryID updated = getUpdated (requestedFreshness);
            // If no updated id is found, or the lookup returns this very id, the current values
            // are kept.
            if (updated != null && updated != this)
                ldapData = updated.getLdapData ();
        }
        return ldapData;
    }

    public Date getLastRefreshed () { return getCurrentLdapData ().getLastRefreshed (); }

    public void ensureCompleteData () { ldap_sync (); }

    public void setLdapAttributesIfUnset (LdapAttributes attrs)
    {
        if (!hasValuesFromLdap () && attrs != null)
            ldap_init (attrs);
    }

    public void setLdapDataIfUnset (LdapData data)
    {
        if (!hasValuesFromLdap () && data != null)
            ldapData = data;
    }

    /** Stand-in values for an object the directory does not know. */
    protected LdapData createInvalidLdapData ()
    {
        return LdapData.createInvalidInstanceWithLdapName (getCurrentLdapName ());
    }

    /** A newly loaded id for the same directory object. */
    protected ActiveDirectoryID getUpdated (Date requestedFreshness)
    {
        // Looks the entry up again by its current LDAP name through the id service.
        return ActiveDirectoryIDService.getIDForLdapName (type, getCurrentLdapName (), true);
    }

    public byte [] getGuidBytes () { return null; }
    public String getGuidString () { return null; }

    /**
     * Saves the id and, when fully valid, the directory values; false if the id has nothing to save.
     */
    public final boolean save (GetPutProperty properties)
    {
        // The subclass writes its own identity first; when it has nothing to save, the directory
        // values are not saved either.
        if (!saveImpl (properties))
            return false;
        LdapData d = getCurrentLdapData ();
        // The directory values are written only when they qualify, so values that are incomplete
        // or not eligible are left out of the saved properties.
        if (d.isEligibleForPersistence ())
            d.save (properties);
        return true;
    }

    public PrincipalEncodingParts getTractionPrincipalEncodingParts ()
    {
        return DefaultPrincipalEncodingParts.forParts (type.getName (), getLdapData ().getObjectType (), getId ());
    }

    public static String getSIDAsString (byte [] SID)
    {
        // Add the revision number
        StringBuilder strSID = new StringBuilder ("S-").append (SID [0]).append ('-');

        // Next six bytes are the Identifier Authority Value
        StringBuilder tmpBuff = new StringBuilder ();
        // Bytes 2 to 7 form a 48-bit big-endian authority. Each byte is padded to two hex digits
        // so the pieces join into the right number.
        for (int t = 2; t <= 7; t++)
        {
            String hexString = String.format ("%02X", SID [t] & 0xFF);
            tmpBuff.append (hexString);
        }
        // Example: authority bytes 00 00 00 00 00 05 join to 000000000005, giving 5.
        strSID.append (Long.parseLong (tmpBuff.toString (), 16));

        // Get sub authority count (*4 => # of bytes)
        int count = SID [1];

        // Iterate all the sub-auths
        for (int i = 0; i < count; i ++)
        {
            // Complete this sub-auth
            int currSubAuthOffset = i * 4;
            tmpBuff.setLength (0);
            // Each sub-authority is stored little-endian, so its bytes are read in reverse; bytes
            // 15 00 00 00 at offset 8 read as 00000015, giving 21.
            tmpBuff.append (String.format ("%02X%02X%02X%02X",
                                           SID [11 + currSubAuthOffset] & 0xFF,
                                           SID [10 + currSubAuthOffset] & 0xFF,
                                           SID [9  + currSubAuthOffset] & 0xFF,
                                           SID [8  + currSubAuthOffset] & 0xFF));
            // Parsing as a long keeps values of 2^31 and above unsigned.
            strSID.append ('-').append (Long.parseLong (tmpBuff.toString (), 16));
        }

        // all done
        return strSID.toString ();
    }

    /**
     * Fills the ldap values of this id from the given attributes and marks it valid.
     */
    protected void ldap_init (LdapAttributes attrs)
    {
        // Replacing the whole object at once lets readers of the volatile field see either the old
        // values or the new ones, never a mix.
        ldapData = LdapData.createInstance (type.getLdapConfig (), attrs);
    }

    protected void ldap_sync ()
    {
        if (!hasValuesFromLdap ())
        {
            // FAIL_SILENTLY is passed so that an entry which cannot be found yields null here
            // instead of an error.
            LdapAttributes attrs = findAttributes (type.getLdapConfig ().getActiveDirectoryAttributes (), EnumSet.of (LdapQueryOption.FAIL_SILENTLY));
            if (attrs != null)
                ldap_init (attrs);
            else
            {
                // invalid data marks hasValuesFromLdap true, so a missing object is not looked up
                // again.
                ldapData = createInvalidLdapData ();
            }
        }
    }

    public void getAttributeByRange (String attribute, Set<LdapQueryOption> flags, Collection<Object> results)
    {
        try
        {
            LdapConnector ldap = type.getLdapConnector ();
            // get_ldapName may itself run the first directory lookup to learn the name.
            ldap.getAttributeByRange (get_ldapName (), attribute, flags, results);
        }
        catch (TractionRuntimeException e)
        {
            // A failed lookup is logged and rethrown, so partial results are not taken as
            // complete.
            Debug.log.println ("Above error while trying to determine group membership (" + attribute + ") for " + get_ldapName () + ", with " + results.size () + " results found.");
            throw e;
        }
    }

    final protected void loadMemberOfGroupsFromLdap ()
    {
        if (memberOfGroups == null)
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // running the full recursive query.
            synchronized (groupsCompLock)
            {
                if (memberOfGroups == null)
                {
                    HashSet<ActiveDirectoryID> m = new HashSet<ActiveDirectoryID> ();
                    getMemberOfGroupsFromLdap (m);
                    memberOfGroups = m; // follow the imperative to set the object ref after it has been initialized
                }
            }
        }
    }

    private void getMemberOfGroupsFromLdap (Collection<? super ActiveDirectoryID> memberOf)
    {
        List<Object> groups = new ArrayList<Object> ();
        getAttributeByRange ("memberOf", EnumSet.noneOf (LdapQueryOption.class), groups);

        Iterator<?> g = groups.iterator ();
        while (g.hasNext ())
        {
            // DNs that do not resolve to an id give null and are skipped.
            ActiveDirectoryID guid = type.getADIDForDN (g.next ().toString ());
            // The collection serves as the visited set, so each group is expanded once and cycles
            // in nested groups end.
            if (guid != null && !memberOf.contains (guid))
            {
                memberOf.add (guid);
                // Follows the group's own memberOf, so the result also holds groups reached only
                // through other groups.
                guid.getMemberOfGroupsFromLdap (memberOf);
            }
        }
    }

    final private void loadMembersFromLdap ()
    {
        if (members == null)
        {
            synchronized (membersCompLock)
            {
                if (members == null)
                {
                    TreeSet<ActiveDirectoryID> m = new TreeSet<ActiveDirectoryID> ();
                    getMembersFromLdap (m);
                    members = m;
                }
            }
        }
    }

    private void getMembersFromLdap (Collection<ActiveDirectoryID> members)
    {
        // Users have no member attribute to read, which also ends the recursion at non-group
        // members.
        if (!isGroup ())
            return;

        List<Object> list = new ArrayList<Object> ();
        getAttributeByRange ("member", EnumSet.noneOf (LdapQueryOption.class), list);

        Iterator<?> i = list.iterator ();
        while (i.hasNext ())
        {
            ActiveDirectoryID guid = type.getADIDForDN (i.next ().toString ());
            if ((guid != null) && !members.contains (guid))
            {
                // Nested groups are added as members themselves and are also expanded into their
                // own members.
                members.add (guid);
                guid.getMembersFromLdap (members);
            }
        }
    }

    /** Adds the groups this id belongs to, directly or through other groups. */
    public void getMemberOfGroups (Set<ActiveDirectoryID> memberOf, Date requestedFreshness)
    {
        // This queries the directory on every call and does not use the cached memberOfGroups set.
        getMemberOfGroupsFromLdap (memberOf);
    }

    /** Adds the members of this group, directly or through nested groups. */
    public void getMembers (Set<ActiveDirectoryID> members, Date requestedFreshness)
    {
        getMembersFromLdap (members);
    }

    public final boolean isActiveDirectoryGroupMember (ActiveDirectoryID group)
    {
        loadMemberOfGroupsFromLdap ();
        // The set is non-null after loading unless the query threw, in which case the exception
        // has already left this method.
        return memberOfGroups != null && memberOfGroups.contains (group);
    }

    public final Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf ()
    {
        loadMemberOfGroupsFromLdap ();
        return memberOfGroups;
    }

    final protected boolean isMember (AbstractActiveDirectoryPrincipal principal)
    {
        loadMembersFromLdap ();
        // Compares by the principal's id, using the set's ordering by common name and encoding.
        return members.contains (principal.getADID ());
    }

    public Iterable<ActiveDirectoryID> getActiveDirectoryMembers ()
    {
        loadMembersFromLdap ();
        // The returned set is the cached one shared by this id and any id that merged it.
        return members;
    }

}
