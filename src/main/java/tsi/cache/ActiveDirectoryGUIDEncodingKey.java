package tsi.cache;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryID;

/**
* Our cache key based on the globally unique identifier taken directly from Active Directory.
*/
public class ActiveDirectoryGUIDEncodingKey extends ActiveDirectoryGUIDKey
{
    public static final ActiveDirectoryGUIDEncodingKey fromADID(ActiveDirectoryID id)
    {
        // Returns null when the GUID is blank, and the key has no creator.
        return fromGUID(id.getId(), null);
    }
    
    /**
     * @param guid
     * @param creator
     * @return the key, or null if the GUID is blank
     */
    public static final ActiveDirectoryGUIDEncodingKey fromGUID(String guid, CreateInstance creator)
    {
        if (StringUtils.isBlank(guid))
        {
            return null;
        }
        else
        {
            return new ActiveDirectoryGUIDEncodingKey(guid, creator);
        }
    }
    
    /**
     * Contructs based on the GUID of the entry.
     * @param guid
     * @param creator
     */
    private ActiveDirectoryGUIDEncodingKey(String guid, CreateInstance creator)
    {
        // The prefix keeps GUID keys apart from DN keys built from the same string.
        super("ENC:" + guid, creator);
    }
    
    public final String getEncoding()
    {
        // 4 is the length of "ENC:"; it must change if the prefix does.
        return str().substring(4); // Strips the "ENC:" prefix
    }
    
}
