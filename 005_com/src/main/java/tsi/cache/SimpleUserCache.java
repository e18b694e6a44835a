/*
 * Keeps three Guava loading caches of users, keyed by ID, lower-cased name and UUID, each filled
 * by its own loader from the factory. A lookup through any one cache copies the result into
 * others: by ID fills the name cache, by name fills the ID cache and the UUID cache when the user
 * has a UUID, and by UUID fills name and ID. Negative IDs other than three built-in ones, and null
 * names or UUIDs, return null without touching the caches, while load failures are logged and
 * return null. The constructor and reset preload the built-in accounts, and expireUser, called by
 * the registered listener on rename and active changes, drops a user's entries from all three
 * caches.
 */
package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.util.cache.GuavaCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.BaseUserChangeListener;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserChangeListener;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.admin.event.UserRenameEvent;
import core.traction.journal.atom.User_;

import java.util.UUID;
import java.util.function.Supplier;

public abstract class SimpleUserCache<D, U extends User_> implements UserCache<D, U> {

  private final LoadingCache<Integer, U> id2user;
  private final LoadingCache<String, U> name2user;
  private final LoadingCache<UUID, U> uuid2user;

  public static interface CacheLoaderFactory<U extends User_> {
    public CacheLoader<Integer, U> getUserByIdLoader();
    public CacheLoader<String, U> getUserByNameLoader();
    public CacheLoader<UUID, U> getUserByUuidLoader();
  }

  protected class StandardUserChangeListener extends BaseUserChangeListener<D, U> {
    @Override
    public void activeChanged(U source, UserActiveChangeEvent<D> e) {
      expireUser(source);
    }
    @Override
    public void nameChanged(U source, UserRenameEvent<D> e) {
      expireUser(source);
    }
  }

  /**
   * All three caches must be built before initBuiltInAccounts runs, since getUser writes into
   * id2user and name2user.
   */
  public SimpleUserCache(CacheLoaderFactory<U> loaders) {
    id2user = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getUserByIdLoader());

    name2user = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getUserByNameLoader());

    uuid2user = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getUserByUuidLoader());

    GuavaCacheStats.register(
        id2UserCacheStatsProvider(),
        "atomData",
        "id2user",
        "User ID to User atom cache");

    GuavaCacheStats.register(
        name2UserCacheStatsProvider(),
        "atomData",
        "name2user",
        "User name to User atom cache");

    GuavaCacheStats.register(
        uuid2UserCacheStatsProvider(),
        "atomData",
        "uuid2user",
        "User UUID to User atom cache");

    // Failures here are logged inside getUser rather than thrown, so construction completes even
    // if a built-in account cannot be loaded.
    initBuiltInAccounts();
  }

  private final Supplier<CacheStats> id2UserCacheStatsProvider() {
    return id2user::stats;
  }

  private final Supplier<CacheStats> name2UserCacheStatsProvider() {
    return name2user::stats;
  }

  private final Supplier<CacheStats> uuid2UserCacheStatsProvider() {
    return uuid2user::stats;
  }

  @Override
  public final void reset() {
    id2user.invalidateAll();
    name2user.invalidateAll();
    uuid2user.invalidateAll();
    // Reloaded after clearing so the built-in accounts are cached again straight after a reset.
    initBuiltInAccounts();
  }

  private final void initBuiltInAccounts() {
    // Pre-load the built-in accounts.
    getUser(-1);
    getUser(-69);
    getUser(-126);
  }

  private final Integer idKey(U u) {
    return u.getId();
  }

  /**
   * Lower-casing makes "Ann" and "ANN" share one entry; getUser(String) lower-cases its argument
   * the same way, so direct lookups and copied entries agree.
   */
  private final String nameKey(U u) {
    return u.getName().toLowerCase();
  }

  /**
   * Example: 10 and -69 give false, -2 gives true.
   */
  protected boolean cannotBeValid(int id) {
    if (id >= 0) return false;
    // Only the built-in accounts have negative IDs.
    switch (id) {
      case -126:
      case -69:
      case -1:
        return false;
      default:
        return true;
    }
  }

  /**
   * Only null is rejected; an empty string still goes to the loader.
   */
  protected boolean cannotBeValid(String name) {
    if (name == null) return true;
    return false;
  }

  /**
   * Guava caches reject null keys, so a user without a UUID is simply not copied into uuid2user.
   */
  private final void tryToPutForUuid(U user) {
    UUID uuid = user.getUuid();
    if (uuid != null) {
      uuid2user.put(uuid, user);
    }
  }

  @Override
  public final U getUser(int id) {
    if (cannotBeValid(id)) {
      Debug.atoms.println(id + " cannot be a valid user ID; skipping cache load attempt.");
      return null;
    }
    try {
      // Loads on a miss, then stores under the lower-cased name, replacing any entry already under
      // that name.
      U loaded = id2user.get(id);
      name2user.put(nameKey(loaded), loaded);
      return loaded;
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load user ID " + id);
      return null;
    }
  }

  @Override
  public final U getUser(String name) {
    if (cannotBeValid(name)) {
      Debug.atoms.println(
          name + " cannot be a valid user name; skipping cache load attempt.");
      return null;
    }
    try {
      // For example getUser("Bob") looks up and loads under "bob".
      U loaded = name2user.get(name.toLowerCase());
      id2user.put(idKey(loaded), loaded);
      tryToPutForUuid(loaded);
      return loaded;
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load project name " + name);
      return null;
    }
  }

  @Override
  public final U getUser(UUID uuid) {
    if (uuid == null) {
      Debug.atoms.println("User UUID was null; skipping cache load attempt.");
      return null;
    }
    try {
      U loaded = uuid2user.get(uuid);
      // Lookup by UUID fills the name cache and the ID cache.
      name2user.put(nameKey(loaded), loaded);
      id2user.put(idKey(loaded), loaded);
      return loaded;
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load user UUID " + uuid);
      return null;
    }
  }

  /**
   * First looks up the entry cached under this user's ID so its old name key is purged too,
   * then drops the ID, name and UUID entries for the user.
   */
  @Override
  public final void expireUser(U user) {
    if (user == null || !user.isValid()) return;
    // If the cached copy's name differs from the passed user's, say cached "ann" and passed
    // "anna", both "ann" and "anna" are invalidated below.
    U cachedById = id2user.getIfPresent(idKey(user));
    if (cachedById != null) {
      name2user.invalidate(nameKey(cachedById));
    }
    id2user.invalidate(idKey(user));
    name2user.invalidate(nameKey(user));
    UUID uuid = user.getUuid();
    // Checked because Guava's invalidate rejects a null key.
    if (uuid != null) {
      uuid2user.invalidate(uuid);
    }
  }

  @Override
  public final void registerAdminEventListeners(UserEventManager<D, U> events) {
    // Only the single field name "longname" is passed when registering the listener.
    events.addUserChangeListener(new String[]{"longname"}, getUserChangeListener());
  }

  protected UserChangeListener<D, U> getUserChangeListener() {
    return new StandardUserChangeListener();
  }
}
