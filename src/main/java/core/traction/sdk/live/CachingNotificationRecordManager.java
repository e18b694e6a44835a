/*
 * Wraps another NotificationRecordManager and keeps an in-memory copy of each user's notification
 * records in a Guava LoadingCache. A user's entry is loaded on the first read for that user by
 * pulling all of their records from the wrapped manager. Later reads answer from that copy and
 * fall back to the wrapped manager only if loading fails. Each write goes to the wrapped manager
 * first and is then replayed, through small Consumer callbacks, onto users that are already
 * cached, so users not yet cached load the updated state later. Deleting by age is not replayed
 * per record and drops every cached entry instead.
 */
package core.traction.sdk.live;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A caching wrapper around notification record managers.
 * Can wrap other implementations
 */
public final class CachingNotificationRecordManager implements NotificationRecordManager
{
  /**
   * Callers get the interface type, so the caching layer can be stacked over any implementation.
   */
  public static final NotificationRecordManager wrap(NotificationRecordManager wrapped)
  {
    return new CachingNotificationRecordManager(wrapped);
  }
  
  /**
   * These two callbacks carry no per-call data, so one shared instance serves every call to
   * markAllRead and deleteRead.
   */
  private static final Consumer<CachedNotificationData> UPDATE_CACHE_FOR_MARK_ALL_READ = 
      new Consumer<CachedNotificationData>()
      {
        @Override
        public final void accept(CachedNotificationData data)
        {
          data.markAllRead();
        }
      };
  private static final Consumer<CachedNotificationData> UPDATE_CACHE_FOR_DELETE_ALL_READ = 
      new Consumer<CachedNotificationData>()
      {
        @Override
        public final void accept(CachedNotificationData data)
        {
          data.deleteAllRead();
        }
      };
          
  /**
   * Base for callbacks keyed by user id. updateUsers only visits ids taken from this same map's
   * key set, so the lookup by data.userId in the subclasses finds that user's guid set.
   */
  private abstract static class UpdateCacheByNotificationGuids 
      implements Consumer<CachedNotificationData>
  {
    protected final Map<Integer, Set<String>> guidsByUser;
    
    private UpdateCacheByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
    {
      this.guidsByUser = guidsByUser;
    }
  }
  
  private static final class UpdateCacheMarkReadByNotificationGuids 
      extends UpdateCacheByNotificationGuids
  {    
    private UpdateCacheMarkReadByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
    {
      super(guidsByUser);
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      data.markReadGuids(guidsByUser.get(data.userId));
    }
  }
  
  private static final class UpdateCacheMarkUnreadByNotificationGuids 
      extends UpdateCacheByNotificationGuids
  {    
    private UpdateCacheMarkUnreadByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
    {
      super(guidsByUser);
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      data.markUnreadGuids(guidsByUser.get(data.userId));
    }
  }
  
  private static final class UpdateCacheFlagByNotificationGuids 
      extends UpdateCacheByNotificationGuids
  {    
    private UpdateCacheFlagByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
    {
      super(guidsByUser);
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      data.flagGuids(guidsByUser.get(data.userId));
    }
  }
  
  private static final class UpdateCacheUnflagByNotificationGuids 
      extends UpdateCacheByNotificationGuids
  {    
    private UpdateCacheUnflagByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
    {
      super(guidsByUser);
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      data.unflagGuids(guidsByUser.get(data.userId));
    }
  }
  
  private static final class UpdateCacheMarkReadByDocumentIds implements Consumer<CachedNotificationData>
  {
    private final Map<Integer, Set<String>> docIdsByUser;
    
    private UpdateCacheMarkReadByDocumentIds(Map<Integer, Set<String>> docIdsByUser)
    {
      this.docIdsByUser = docIdsByUser;
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      data.markReadDocIds(docIdsByUser.get(data.userId));
    }
  }
  
  /**
   * Generic form of the per-user lookup: accept fetches the value stored for the cached user's id
   * and hands it to update, so subclasses only say how to apply one value.
   */
  private abstract static class UpdateCachedNotificationDataCallback<T> 
      implements Consumer<CachedNotificationData>
  {
    protected final Map<Integer, T> byUser;
    
    protected UpdateCachedNotificationDataCallback(Map<Integer, T> byUser)
    {
      this.byUser = byUser;
    }
    
    @Override
    public final void accept(CachedNotificationData data)
    {
      update(data, byUser.get(data.getUserId()));
    }
    
    protected abstract void update(CachedNotificationData userData, T val);
  }
  
  /**
   * Applies the result of the wrapped add, a map from recipient id to the record stored for that
   * recipient, by appending that user's record to their cached data.
   */
  private static final class UpdateCacheForAdd extends UpdateCachedNotificationDataCallback<NotificationRecord>
  {
    private UpdateCacheForAdd(Map<Integer, NotificationRecord> recordsByUser)
    {
      super(recordsByUser);
    }
    
    @Override
    protected final void update(CachedNotificationData userData, NotificationRecord rec)
    {
      userData.add(Collections.singletonList(rec));
    }
  }
  
  /**
   * Cached notification data of one user.
   * <p>
   * Initial population loads all records; later changes are applied to the cached
   * records directly.
   */
  private static final class CachedNotificationData
  {
    private final int userId;
    /**
     * Its insertion order is the reverse of the order the getters return. Putting an existing guid
     * again keeps that guid's first position.
     */
    private final Map<String, NotificationRecord> guid2record;
    /**
     * A second index over the same record objects, so a change made through one map is seen
     * through the other, but every removal must update both maps.
     */
    private final ListMultimap<String, NotificationRecord> docid2record;
    /**
     * A running count that every mutator keeps in step with the records, so getUnreadCount can
     * read it without scanning and without taking the lock.
     */
    private final AtomicInteger unreadCount;
    
    private CachedNotificationData(int userId, Map<String, NotificationRecord> guid2record, 
        ListMultimap<String, NotificationRecord> docid2record, int initialUnreadCount)
    {
      this.userId = userId;
      this.guid2record = guid2record;
      this.docid2record = docid2record;
      this.unreadCount = new AtomicInteger(initialUnreadCount);
    }
    
    public final int getUserId()
    {
      return userId;
    }
    
    /**
     * Unread records in the batch are counted and added to unreadCount once at the end. New
     * records go after the existing ones, so once the getters reverse the order they come first.
     */
    public synchronized final void add(List<NotificationRecord> records)
    {
      int newUnreadRecordCount = 0;
      for (NotificationRecord record : records)
      {
        if (!record.hasBeenRead())
        {
          newUnreadRecordCount++;
        }
        guid2record.put(record.getGuid(), record);
        docid2record.put(record.getDocumentId(), record);
      }
      unreadCount.addAndGet(newUnreadRecordCount);
    }
    
    public synchronized final void markAllRead()
    {
      for (NotificationRecord record : guid2record.values())
      {
        record.markRead();
      }
      // Every record is now read, so the count is set to zero rather than adjusted.
      unreadCount.set(0);
    }
    
    /**
     * Removes read, unflagged records from both indexes through the iterator, so the map is not
     * changed under a running loop. Only read records are removed, so unreadCount stays the same.
     */
    public synchronized final void deleteAllRead()
    {
      Iterator<Map.Entry<String, NotificationRecord>> byGuid = guid2record.entrySet().iterator();
      while (byGuid.hasNext())
      {
        NotificationRecord record = byGuid.next().getValue();
        if (record.hasBeenRead() && !record.hasBeenFlagged())
        {
          byGuid.remove();
          docid2record.remove(record.getDocumentId(), record);
        }
      }
    } 
    
    public synchronized final void markReadGuids(Set<String> guids)
    {
      int newlyReadRecords = 0;
      for (String guid : guids)
      {
        NotificationRecord record = guid2record.get(guid);
        // Unknown guids and records that are already read are skipped, so the count drops only by
        // records that actually changed. For example, guids {a,b,c} with a unread, b read and c
        // unknown lower it by 1.
        if ((record == null) || record.hasBeenRead())
        {
          continue;
        }
        record.markRead();
        newlyReadRecords++;
      }
      unreadCount.addAndGet(-newlyReadRecords);
    }
    
    public synchronized final void markUnreadGuids(Set<String> guids)
    {
      int newlyUnreadRecords = 0;
      for (String guid : guids)
      {
        NotificationRecord record = guid2record.get(guid);
        // Mirror of markReadGuids: only records that were read are flipped, and unreadCount rises
        // by exactly that number.
        if ((record == null) || !record.hasBeenRead())
        {
          continue;
        }
        record.markUnread();
        newlyUnreadRecords++;
      }
      unreadCount.addAndGet(newlyUnreadRecords);
    }
    
    public synchronized final void flagGuids(Set<String> guids)
    {
      for (String guid : guids)
      {
        NotificationRecord record = guid2record.get(guid);
        if ((record == null) || record.hasBeenFlagged())
        {
          continue;
        }
        record.markFlagged();
      }
    }
    
    public synchronized final void unflagGuids(Set<String> guids)
    {
      for (String guid : guids)
      {
        NotificationRecord record = guid2record.get(guid);
        if ((record == null) || !(record.hasBeenFlagged()))
        {
          continue;
        }
        record.markUnflagged();
      }
    }
    
    /**
     * A document id can map to several records, so every unread record under it is marked and
     * counted.
     */
    public synchronized final void markReadDocIds(Set<String> docIds)
    {
      int newlyReadRecords = 0;
      for (String docId : docIds)
      {
        List<NotificationRecord> records = docid2record.get(docId);
        if (records == null)
        {
          continue;
        }
        for (NotificationRecord record : records)
        {
          if (!record.hasBeenRead())
          {
            record.markRead();
            newlyReadRecords++;
          }
        }
      }
      unreadCount.addAndGet(-newlyReadRecords);
    }
    
    /**
     * Removes each known guid from both indexes and lowers unreadCount by the number of removed
     * records that were still unread, since removing a read record does not change the count.
     */
    public synchronized final void deleteGuids(Set<String> guids)
    {
      int newlyDeletedReadRecords = 0;
      for (String guid : guids)
      {
        NotificationRecord record = guid2record.get(guid);
        if (record == null)
        {
          continue;
        }
        guid2record.remove(guid);
        docid2record.remove(record.getDocumentId(), record);
        if (!record.hasBeenRead())
        {
          newlyDeletedReadRecords++;
        }
      }
      unreadCount.addAndGet(-newlyDeletedReadRecords);
    }
    
    /**
     * Builds a new list on each call, sized to all records as an upper bound, and reverses
     * insertion order so the records added latest come first. The list is fresh, but the record
     * objects in it are the cached ones.
     */
    public synchronized final List<NotificationRecord> getUnreadNotifications()
    {
      List<NotificationRecord> unread = new ArrayList<>(guid2record.size());
      for (NotificationRecord record : guid2record.values())
      {
        if (!record.hasBeenRead())
        {
          unread.add(record);
        }
      }
      Collections.reverse(unread);
      return unread;
    }
    
    public synchronized final List<NotificationRecord> getAllNotifications()
    {
      List<NotificationRecord> ret = new ArrayList<>(guid2record.values());
      Collections.reverse(ret);
      return ret;
    }
    
    /**
     * Not synchronized, because the AtomicInteger gives a current value without the lock.
     */
    public final int getUnreadCount()
    {
      return unreadCount.get();
    }
      
  }
  
  private final NotificationRecordManager wrapped;
  /**
   * Built with no size or expiry limit, so an entry stays until it is invalidated.
   */
  private final LoadingCache<Integer, CachedNotificationData> cache;
  
  private CachingNotificationRecordManager(NotificationRecordManager wrapped)
  {
    this.wrapped = wrapped;
    // cacheLoader is an instance field initializer, and those run before this constructor body, so
    // it is already set here.
    cache = CacheBuilder.newBuilder().recordStats().build(cacheLoader);
  }
  
  private final CacheLoader<Integer, CachedNotificationData> cacheLoader = 
      new CacheLoader<Integer, CachedNotificationData>()
      {
        @Override
        public final CachedNotificationData load(Integer id)
        {
          // Reads wrapped through the enclosing instance at load time, which is after the
          // constructor has assigned it.
          Iterator<? extends NotificationRecord> recIter = wrapped.getAllNotifications(id);
          Map<String, NotificationRecord> guid2record = new LinkedHashMap<>();
          ListMultimap<String, NotificationRecord> docid2record = ArrayListMultimap.create();
          
          List<String> guids = new ArrayList<>();
          List<NotificationRecord> records = new ArrayList<>();
          int unreadCount = 0;
          while (recIter.hasNext())
          {
            NotificationRecord rec = recIter.next();
            if (!rec.hasBeenRead())
            {
              unreadCount++;
            }
            String guid = rec.getGuid();
            guids.add(guid);
            records.add(rec);
            docid2record.put(rec.getDocumentId(), rec);
          }
          // Worked example: if wrapped yields A,B,C, guid2record holds C,B,A, and
          // getAllNotifications reverses that back to A,B,C, while a record added later lands
          // after A and is returned first.
          int size = guids.size();
          //Put in to map in reversed order of the wrapped manager's results
          for (int i = size - 1; i >= 0; i--)
          {
            guid2record.put(guids.get(i), records.get(i));
          }
          return new CachedNotificationData(id, guid2record, docid2record, unreadCount);
        }
      };
  
  @Override
  public final void init() throws CannotInitializeException
  {
    // Only the wrapped manager needs initializing, because the cache fills lazily on reads.
    wrapped.init();
  }

  @Override
  public final Map<Integer, NotificationRecord> add(NewNotificationRecord record)
  {
    // The wrapped manager is written first because the per-recipient records it returns are what
    // the cache stores.
    Map<Integer, NotificationRecord> ret = wrapped.add(record);
    updateUsers(record.getRecipientIds(), new UpdateCacheForAdd(ret));
    return ret;
  }

  @Override
  public final Iterator<NotificationRecord> getUnreadNotifications(int userId)
  {
    // getCached loads the user on first access, so after a successful load reads no longer reach
    // the wrapped manager. null means loading failed.
    CachedNotificationData data = getCached(userId);
    if (data == null)
    {
      return wrapped.getUnreadNotifications(userId);
    }
    return data.getUnreadNotifications().iterator();
  }

  @Override
  public final Iterator<NotificationRecord> getAllNotifications(int userId)
  {
    CachedNotificationData data = getCached(userId);
    if (data == null)
    {
      return wrapped.getAllNotifications(userId);
    }
    return data.getAllNotifications().iterator();
  }
  
  @Override
  public final int getUnreadCount(int userId)
  {
    CachedNotificationData data = getCached(userId);
    if (data == null)
    {
      return wrapped.getUnreadCount(userId);
    }
    // The cached count, maintained by the mutators rather than recounted here.
    return data.getUnreadCount();
  }

  /**
   * Returns null instead of throwing when loading fails, and each read method treats that as the
   * signal to query the wrapped manager directly.
   */
  private final CachedNotificationData getCached(int userId)
  {
    try
    {
      return cache.get(userId);
    }
    catch (ExecutionException e)
    {
      Debug.logError(e, "Unexpected error encountered getting/loading cached notification data "
          + "for user " + userId);
      return null;
    }
  }

  @Override
  public final void markReadByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
  {
    // The write goes to the wrapped manager before the cache, so if the wrapped call throws, the
    // cached copy is left untouched.
    wrapped.markReadByNotificationGuids(guidsByUser);
    updateUsers(guidsByUser.keySet().iterator(), 
        new UpdateCacheMarkReadByNotificationGuids(guidsByUser));
  }
  
  @Override
  public final void markUnreadByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
  {
    wrapped.markUnreadByNotificationGuids(guidsByUser);
    updateUsers(guidsByUser.keySet().iterator(), 
        new UpdateCacheMarkUnreadByNotificationGuids(guidsByUser));
  }
  
  @Override
  public final void flagByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
  {
    wrapped.flagByNotificationGuids(guidsByUser);
    updateUsers(guidsByUser.keySet().iterator(), 
        new UpdateCacheFlagByNotificationGuids(guidsByUser));
  }
  
  @Override
  public final void unflagByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
  {
    wrapped.unflagByNotificationGuids(guidsByUser);
    updateUsers(guidsByUser.keySet().iterator(), 
        new UpdateCacheUnflagByNotificationGuids(guidsByUser));
  }

  @Override
  public final void markReadByDocumentIds(Map<Integer, Set<String>> docIdsByUser)
  {
    wrapped.markReadByDocumentIds(docIdsByUser);
    updateUsers(docIdsByUser.keySet().iterator(), 
        new UpdateCacheMarkReadByDocumentIds(docIdsByUser));
  }
  
  @Override
  public final void markAllRead(Set<Integer> userIds)
  {
    wrapped.markAllRead(userIds);
    updateUsers(userIds.iterator(), UPDATE_CACHE_FOR_MARK_ALL_READ);
  }
  
  @Override
  public final void deleteByNotificationGuids(Map<Integer, Set<String>> guidsByUser)
  {
    wrapped.deleteByNotificationGuids(guidsByUser);
    // Applied inline rather than through updateUsers, but with the same rule: only users already
    // in the cache are changed.
    for (Map.Entry<Integer, Set<String>> forUser : guidsByUser.entrySet())
    {
      Integer userId = forUser.getKey();
      CachedNotificationData data = cache.getIfPresent(userId);
      if (data != null)
      {
        data.deleteGuids(forUser.getValue());
      }
    }
  }
  
  @Override
  public final void deleteRead(Set<Integer> userIds)
  {
    wrapped.deleteRead(userIds);
    updateUsers(userIds.iterator(), UPDATE_CACHE_FOR_DELETE_ALL_READ);
  }

  @Override
  public final void deleteOlderThan(Date date)
  {
    wrapped.deleteOlderThan(date);
    // Rather than filtering cached records by date, every entry is dropped, so each user reloads
    // from the wrapped manager on their next read.
    cache.invalidateAll();
  }
  
  /**
   * Uses getIfPresent so that updating never triggers a load. An uncached user is skipped because
   * a later load will read the already updated wrapped manager.
   */
  private final void updateUsers(Iterator<Integer> userIds, Consumer<CachedNotificationData> callback)
  {
    while (userIds.hasNext())
    {
      CachedNotificationData data = cache.getIfPresent(userIds.next());
      if (data != null)
      {
        callback.accept(data);
      }
    }
  }
}
