/*
 * Abstract string cache key that also carries a CreateInstance, which may be null and is handed
 * back unchanged by creator().
 */
package tsi.cache;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>ActiveDirectoryGUIDKey</dd>
 * </dl>
 *
 */
public abstract class ActiveDirectoryGUIDKey extends StringKey
{
    public ActiveDirectoryGUIDKey(String key, CreateInstance creator)
    {
        super(key);
        
        this.creator = creator; 
    }
    
    public final CreateInstance creator()
    {
        return creator;
    }
    
    private final CreateInstance creator;
}
