package tsi.cache;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryID;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>ActiveDirectoryGUIDDNKey</dd>
 * </dl>
 * Cache key based on the LDAP distinguished name of an Active Directory entry.
 */
public class ActiveDirectoryGUIDDNKey extends ActiveDirectoryGUIDKey
{
    /**
     * Returns null when the DN is blank, and the key has no creator.
     */
    public static final ActiveDirectoryGUIDDNKey fromADID(ActiveDirectoryID id)
    {
        return fromLdapName(id.getLdapName(), null);
    }
    
    /**
     * @param ldapName
     * @param creator
     * @return the key, or null if the name is blank
     */
    public static final ActiveDirectoryGUIDDNKey fromLdapName(String ldapName, CreateInstance creator)
    {
        if (StringUtils.isBlank(ldapName))
        {
            return null;
        }
        else
        {
            return new ActiveDirectoryGUIDDNKey(ldapName, creator);
        }
    }
    
    /**
     * Contructs based on the LDAP DN of the entry.
     * @param ldapName
     * @param creator
     */
    private ActiveDirectoryGUIDDNKey(String ldapName, CreateInstance creator)
    {
        // The "DN:" prefix keeps DN keys apart from "ENC:" GUID keys that hold the same text,
        // since both are string keys in one cache.
        super("DN:" + ldapName, creator);
    }
    
    public final String getLdapName()
    {
        // 3 is the length of "DN:"; it must change if the prefix does.
        return str().substring(3); // Strips the "DN:" prefix
    }
}
