package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Lazily loaded view of one directory object; LDAP fields fill on first access, and membership
 * sets load once per id.
 */
public abstract class ActiveDirectoryID
    implements Comparable<ActiveDirectoryID>, CacheableObject
{
    public boolean isValid ()
    {
        ldap_sync ();
        return isValid;
    }

    public abstract LdapAttributes findAttributes (String [] attributes, int flags);
    public abstract String getEncoding ();
    public abstract void addDetails (Context context, Map<String,String> details);

    /*
     * Fields
     */
    protected ActiveDirectoryType type;
    protected String ldapName = null;
    protected String sAMAccountName = null;
    protected boolean group = false;
    protected String cn = null;
    /**
     * Stored lowercase so comparisons ignore case.
     */
    protected String sid = null;        // (if available) with the "S-" and in lowercase
    protected String [] mail = null;
    protected boolean isValid = false;

    /**
     * Volatile with double-checked locking, so readers see only a fully built set.
     */
    private volatile HashSet<ActiveDirectoryID> memberOfGroups;
    private final Object groupsCompLock = new Object ();

    private volatile TreeSet<ActiveDirectoryID> members;
    private final Object membersCompLock = new Object ();

    public ActiveDirectoryID (ActiveDirectoryType type) { this.type = type; }
    public ActiveDirectoryID (ActiveDirectoryType type, String ldapName)
    {
        this.type = type;
        this.ldapName = ldapName;
    }

    public String toPrincipalEncoding ()
    {
        // For example type "ad", a group, and encoding "ab12" give "ad:g:ab12".
        return type.getName () + ":" + (isGroup () ? "g" : "u") + ":" + getEncoding();
    }

    /**
     * A rough size for caching: 16 plus 8 fixed, plus 4 per mail entry, so two mails give 32.
     */
    public long bytesize ()
    {
        long ret = 16;

        if (mail != null)
            ret += (4 * mail.length);

        ret += 8;

        return ret;
    }

    public Principal getPrincipal ()
    {
        UserDirectory directory = type.getUserDirectory ();

        Principal ret = Principal_.create (directory, toPrincipalEncoding ());
        // Shares any data already loaded on this id with the new principal, to avoid a second LDAP
        // query.
        if (ret instanceof AbstractActiveDirectoryPrincipal)
            ((AbstractActiveDirectoryPrincipal) ret).mergeID (this);

        return ret;
    }

    public int hashCode ()
    {
        return getEncoding ().hashCode ();
    }

    public boolean equals (Object o)
    {
        // Equality uses the encoding and is case-sensitive, while compareTo ignores case.
        return (o instanceof ActiveDirectoryID) && getEncoding ().equals (((ActiveDirectoryID) o).getEncoding());
    }

    /*
     * Cache Methods
     */

    public boolean hasValuesFromLdap () { return (cn != null); }

    /**
     * Only fills gaps and never overwrites. The sets are shared by reference, not copied.
     */
    public boolean merge (ActiveDirectoryID other)
    {
        boolean merged = false;

        // take over whatever the other id has already loaded and this one lacks

        if (memberOfGroups == null && other.memberOfGroups != null)
        {
            memberOfGroups = other.memberOfGroups;
            merged = true;
        }

        if (members == null && other.members != null)
        {
            members = other.members;
            merged = true;
        }

        // Presence of cn means the LDAP values were loaded, including the "Unknown" placeholder
        // set after a failed lookup.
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
        sAMAccountName = other.sAMAccountName;
        group = other.group;
        cn = other.cn;
        sid = other.sid;
        mail = other.mail;
        isValid = other.isValid;
    }

    // orders by cn, then by encoding (both case-insensitive)
    public int compareTo (ActiveDirectoryID other)
    {
        // Calls get_cn, which may query LDAP, so sorting can trigger directory lookups.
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

    public boolean isGroup () { ldap_sync (); return group; }
    public String get_cn () { ldap_sync (); return cn; }
    public String get_sid () { ldap_sync (); return sid; }
    public String [] get_mail () { ldap_sync (); return mail; }
    public String get_sAMAccountName () { ldap_sync (); return sAMAccountName; }
    public String get_ldapName ()
    {
        if (ldapName == null)
            ldap_sync ();

        return ldapName;
    }

    public static String getSIDAsString (byte [] SID)
    {
        // Add the revision number
        StringBuilder strSID = new StringBuilder ("S-").append (SID [0]).append ('-');

        // Next six bytes are the Identifier Authority Value
        StringBuilder tmpBuff = new StringBuilder ();
        // Bytes 2 to 7 form a 48-bit big-endian authority. Dropping the leading zeros is harmless
        // because the hex is parsed as a number.
        for (int t = 2; t <= 7; t++)
        {
            String hexString = Integer.toHexString (SID [t] & 0xFF);
            tmpBuff.append (hexString);
        }
        strSID.append (Long.parseLong (tmpBuff.toString (), 16));

        // Get sub authority count (*4 => # of bytes)
        int count = SID [1];

        // Iterate all the sub-auths
        for (int i = 0; i < count; i ++)
        {
            // Complete this sub-auth
            int currSubAuthOffset = i * 4;
            tmpBuff.setLength (0);
            // Sub-authorities are little-endian, so the bytes are read in reverse; bytes 01 02 00
            // 00 give 513.
            tmpBuff.append (String.format ("%02X%02X%02X%02X",
                                           SID [11 + currSubAuthOffset] & 0xFF,
                                           SID [10 + currSubAuthOffset] & 0xFF,
                                           SID [9  + currSubAuthOffset] & 0xFF,
                                           SID [8  + currSubAuthOffset] & 0xFF));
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
        LdapConfig lc = type.getLdapConfig ();

        ArrayList<String> objectClass = new ArrayList<String> ();
        SimpleProperties.loadList (attrs, "objectClass", objectClass);

        // The group flag depends only on objectClass; the cn key then differs for groups and for
        // users.
        group = objectClass.contains ("group");

        sAMAccountName = SimpleProperties.loadString (attrs, lc.getAccountKey (), null);
        cn = SimpleProperties.loadString (attrs, group ? lc.getGroupNameKey () : lc.getFullNameKey (), "Unknown");
        Attribute sidAttribute = attrs.get ("objectSid;binary");
        try
        {
            if (sidAttribute != null)
            {
                byte [] bytes = (byte []) sidAttribute.get ();
                sid = getSIDAsString (bytes).toLowerCase ();
            }
        }
        catch (NamingException e)
        {
            Debug.log.println ("error getting objectSid from " + cn);
        }

        ArrayList<String> maillist = new ArrayList<String> ();
        SimpleProperties.loadList (attrs, lc.getEmailKey (), maillist);
        mail = maillist.toArray (new String [maillist.size ()]);

        ldapName = attrs.getLdapName ();

        // Valid even if reading the SID failed; the SID then stays null.
        isValid = true;
    }

    protected void ldap_sync ()
    {
        if (!hasValuesFromLdap ())
        {
            LdapAttributes attrs = findAttributes (type.getLdapConfig ().getActiveDirectoryAttributes (), 1);
            if (attrs != null)
                ldap_init (attrs);
            else
            {
                // cn is set so hasValuesFromLdap turns true and a missing object is not looked up
                // again.
                cn = "Unknown";
                sAMAccountName = getEncoding ();
                group = false;
                isValid = false;
            }
        }
    }

    public void getAttributeByRange (String attribute, int flags, Collection results)
    {
        try
        {
            LdapConnector ldap = type.getLdapConnector ();
            ldap.getAttributeByRange (get_ldapName (), attribute, flags, results);
        }
        catch (TractionRuntimeException e)
        {
            // A failed lookup is logged and dropped, leaving whatever partial results were
            // gathered.
            Debug.log.println ("Above error while trying to determine group membership (" + attribute + ") for " + get_ldapName () + ". Ignoring with " + results.size () + " results found.");
        }
    }

    final protected void loadMemberOfGroupsFromLdap ()
    {
        if (memberOfGroups == null)
        {
            synchronized (groupsCompLock)
            {
                if (memberOfGroups == null)
                {
                    HashSet<ActiveDirectoryID> m = new HashSet<ActiveDirectoryID> ();
                    getMemberOfGroupsFromLdap (m);
                    // The set is assigned only after it is filled, so unsynchronized readers never
                    // see a partial set.
                    memberOfGroups = m; // follow the imperative to set the object ref after it has been initialized
                }
            }
        }
    }

    private void getMemberOfGroupsFromLdap (Collection<? super ActiveDirectoryID> memberOf)
    {
        List<?> groups = new ArrayList<Object> ();
        getAttributeByRange ("memberOf", 0, groups);

        Iterator<?> g = groups.iterator ();
        while (g.hasNext ())
        {
            ActiveDirectoryID guid = type.getIdFromDN (g.next ().toString ());
            // Recursion walks parent groups transitively; the contains check stops cycles and
            // repeat visits.
            if (guid != null && !memberOf.contains (guid))
            {
                memberOf.add (guid);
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
        // Users have no member attribute, so the loop is skipped.
        if (!isGroup ())
            return;

        List<?> list = new ArrayList<Object> ();
        getAttributeByRange ("member", 0, list);

        Iterator<?> i = list.iterator ();
        while (i.hasNext ())
        {
            ActiveDirectoryID guid = type.getIdFromDN (i.next ().toString ());
            if ((guid != null) && !members.contains (guid))
            {
                members.add (guid);
                // The nested groups are expanded into the same set, which holds all members
                // transitively.
                guid.getMembersFromLdap (members);
            }
        }
    }

    public final boolean isActiveDirectoryGroupMember (ActiveDirectoryID group)
    {
        loadMemberOfGroupsFromLdap ();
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
        // Compares by compareTo in a TreeSet, that is cn then encoding ignoring case, not by
        // equals.
        return members.contains (principal.getADID ());
    }

    public Iterable<ActiveDirectoryID> getActiveDirectoryMembers ()
    {
        loadMembersFromLdap ();
        return members;
    }

}
