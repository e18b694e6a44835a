package tsi.cache;

/**
 * The container IDs.
 */
public class CacheContainers
{
   /**          
    * Acts as the top-level container, similar to a session.
    */         
   public static final int SERVER = 0;
   
   public static final int SESSION = SERVER+1;
   public static final int REQUEST = SESSION+1;
   public static final int USER = REQUEST+1;
   public static final int PROJECT = USER+1;
   /**
    * A second server-level container, kept in a cache separate from the
    * general server cache.
    */
   public static final int SERVER_CRITICAL = PROJECT+1;
   /**
    *  The container for GUID lookups.
    */
   public static final int GUID = SERVER_CRITICAL + 1;
   
}
