package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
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

/**
 * A simple user cache that manages the standard user index maps: user id to user, user name to
 * user, and user UUID to user.
 *
 * @param <U> The user atom type
 */
public abstract class SimpleUserCache<D, U extends User_> implements UserCache<D, U> {
  public interface CacheLoaderFactory<U extends User_> {
    /** Creates a cache loader that can be used to map user IDs to user objects. */
    CacheLoader<Integer, U> getUserByIdLoader();

    /** Creates a cache loader that can be used to map user names to user objects. */
    CacheLoader<String, U> getUserByNameLoader();

    /** Creates a cache loader that can be used to map user UUIDs to user objects. */
    CacheLoader<UUID, U> getUserByUuidLoader();
  }

  protected class StandardUserChangeListener extends BaseUserChangeListener<D, U> {
    @Override
    public void activeChanged(U source, UserActiveChangeEvent<D> e) {
      SimpleUserCache.this.expireUser(source);
    }

    @Override
    public void nameChanged(U source, UserRenameEvent<D> e) {
      SimpleUserCache.this.expireUser(source);
    }
  }

  /**
   * Each map is filled by its own loader and also cross-populated by the getUser methods, so the
   * same user object can sit under all three keys.
   */
  private final LoadingCache<Integer, U> id2user;
  private final LoadingCache<String, U> name2user;
  private final LoadingCache<UUID, U> uuid2user;

  public SimpleUserCache(CacheLoaderFactory<U> loaders) {
    // recordStats is needed for the stats suppliers registered below to report anything but zeros.
    id2user = CacheBuilder.newBuilder().recordStats().build(loaders.getUserByIdLoader());
    name2user = CacheBuilder.newBuilder().recordStats().build(loaders.getUserByNameLoader());
    uuid2user = CacheBuilder.newBuilder().recordStats().build(loaders.getUserByUuidLoader());
    GuavaCacheStats.register(
        id2UserCacheStatsProvider(), "atomData", "id2user", "User ID to User atom cache");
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
    // Runs last, after the caches exist and the stats are registered, because it loads through
    // getUser.
    initBuiltInAccounts();
  }

  private final Supplier<CacheStats> id2UserCacheStatsProvider() {
    // A method reference reads stats on each call rather than once at registration.
    return id2user::stats; // Maintain lazy evaluation.
  }

  private final Supplier<CacheStats> name2UserCacheStatsProvider() {
    return name2user::stats; // Maintain lazy evaluation.
  }

  private final Supplier<CacheStats> uuid2UserCacheStatsProvider() {
    return uuid2user::stats; // Maintain lazy evaluation.
  }

  /**
   * Clears all three maps before reloading the built-in accounts, so nothing stale stays under
   * another key.
   */
  @Override
  public final void reset() {
    id2user.invalidateAll();
    name2user.invalidateAll();
    uuid2user.invalidateAll();
    // Make sure cache is populated with the built-in accounts.
    initBuiltInAccounts();
  }

  // Loads the built-in accounts, which have fixed negative IDs.
  private final void initBuiltInAccounts() {
    getUser(-1);
    getUser(-69);
    getUser(-126);
  }

  private final Integer idKey(U u) {
    return u.getId();
  }

  private final String nameKey(U u) {
    // Names are keyed in lower case, so lookups ignore case; getUser(String) lowercases the same
    // way.
    return u.getName().toLowerCase();
  }

  /**
   * Negative IDs are rejected without a load, except the three built-in accounts; zero and
   * positive IDs always pass.
   */
  protected boolean cannotBeValid(int id) {
    if (id < 0) {
      switch (id) {
        case -126:
        case -69:
        case -1:
          return false;
        default:
          return true;
      }
    } else {
      return false;
    }
  }

  protected boolean cannotBeValid(String name) {
    return (name == null);
  }

  // Cache won't take a null key, just skip if it is null.
  private final void tryToPutForUuid(U user) {
    UUID uuid = user.getUuid();

    if (uuid != null) {
      uuid2user.put(uuid, user);
    }
  }

  @Override
  public final U getUser(int id) {
    // Skips the loader for IDs that cannot exist, so no lookup is spent on them.
    if (cannotBeValid(id)) {
      Debug.atoms.println(id + " cannot be a valid user ID; skipping cache load attempt.");
      return null;
    }
    try {
      U loaded = id2user.get(id);

      // Only the name map is filled here; the UUID map is left to its own loader.
      name2user.put(nameKey(loaded), loaded);

      return loaded;
    } catch (Exception exc) {
      Debug.logInfo(Debug.atoms, exc, "Failed to load user ID " + id);
      return null;
    }
  }

  @Override
  public final U getUser(String name) {
    if (cannotBeValid(name)) {
      Debug.atoms.println(name + " cannot be a valid user name; skipping cache load attempt.");
      return null;
    }
    try {
      U loaded = name2user.get(name.toLowerCase());

      // A name lookup fills both other maps; the UUID map only when the user has one.
      id2user.put(idKey(loaded), loaded);
      tryToPutForUuid(loaded);

      return loaded;
    } catch (Exception exc) {
      Debug.logInfo(Debug.atoms, exc, "Failed to load user name " + name);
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

      // The ID map is filled too, so expireUser finds the cached copy and its old name key.
      name2user.put(nameKey(loaded), loaded);
      id2user.put(idKey(loaded), loaded);

      return loaded;
    } catch (Exception exc) {
      Debug.logInfo(Debug.atoms, exc, "Failed to load user UUID " + uuid);
      return null;
    }
  }

  /**
   * Uncaches the given user. Invoked automatically when certain user events occur, or manually as
   * needed.
   */
  @Override
  public final void expireUser(U u) {
    if (u == null || !u.isValid()) {
      return;
    }

    // The cached copy may carry an older name than u after a rename, so its name key is dropped
    // too; otherwise the old name would keep resolving.
    U cachedById = id2user.getIfPresent(idKey(u));

    if (cachedById != null) {
      name2user.invalidate(nameKey(cachedById));
    }
    id2user.invalidate(idKey(u));
    name2user.invalidate(nameKey(u));

    UUID uuid = u.getUuid();

    if (uuid != null) {
      uuid2user.invalidate(uuid);
    }
  }

  @Override
  public final void registerAdminEventListeners(UserEventManager<D, U> events) {
    // Only changes to the "longname" property reach the listener, which expires the user on
    // activation or rename.
    events.addUserChangeListener(ImmutableSet.of("longname"), getUserChangeListener());
  }

  protected UserChangeListener<D, U> getUserChangeListener() {
    return new StandardUserChangeListener();
  }
}
