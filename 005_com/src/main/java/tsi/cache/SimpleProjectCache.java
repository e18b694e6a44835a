/*
 * Caches projects three ways, by ID, by lower-cased name and by UUID, each in its own loading
 * cache with its own loader. A lookup through any one index loads through that index's loader and
 * then copies the result into the other indexes, so a later lookup by another key finds it without
 * loading. Expiry clears the project from every index, including the name it was cached under
 * before a rename. A listener turns create events into loads and active, rename and delete events
 * into expiry. Invalid keys and load failures are logged and return null.
 */
package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.util.cache.GuavaCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectCreateEvent;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.atom.Project_;

import java.util.UUID;
import java.util.function.Supplier;

public class SimpleProjectCache<D, P extends Project_>
implements ProjectCache<D, P> {

  /**
   * All three indexes can hold the same project object; expireProject keeps them in step.
   */
  private final LoadingCache<Integer, P> id2project;
  private final LoadingCache<String, P> name2project;
  private final LoadingCache<UUID, P> uuid2project;

  /**
   * The constructor asks for each loader once and builds one cache from each.
   */
  public static interface CacheLoaderFactory<P extends Project_> {
    public CacheLoader<Integer, P> getProjectByIdLoader();
    public CacheLoader<String, P> getProjectByNameLoader();
    public CacheLoader<UUID, P> getProjectByUuidLoader();
  }

  /**
   * Creation pre-loads the project; every other handled change expires it from all indexes.
   */
  protected class StandardProjectChangeListener extends BaseProjectChangeListener<D, P> {
    @Override
    public void created(P source, ProjectCreateEvent<D> e) {
      // Load the new project into the cache so we have it handy the next time we need it.
      getProject(source.getId());
    }
    @Override
    public void activeChanged(P source, ProjectActiveChangeEvent<D> e) {
      expireProject(source);
    }
    @Override
    public void nameChanged(P source, ProjectRenameEvent<D> e) {
      expireProject(source);
    }
    @Override
    public void deleted(P source, ProjectDeleteEvent<D> e) {
      expireProject(source);
    }
  }

  private static final Integer idKey(Project_ p) {
    return p.getId();
  }

  /**
   * Lower-casing makes name keys case-insensitive: "Alpha" and "ALPHA" both map to "alpha".
   */
  private static final String nameKey(Project_ p) {
    return p.getName().toLowerCase();
  }

  /**
   * Each cache records stats so the three providers registered below can report hits and loads.
   */
  public SimpleProjectCache(CacheLoaderFactory<P> loaders) {
    id2project = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getProjectByIdLoader());

    name2project = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getProjectByNameLoader());

    uuid2project = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getProjectByUuidLoader());

    GuavaCacheStats.register(
        id2ProjectCacheStatsProvider(),
        "atomData",
        "id2project",
        "Space ID to Project atom cache");

    GuavaCacheStats.register(
        name2ProjectCacheStatsProvider(),
        "atomData",
        "name2project",
        "Space name to Project atom cache");

    GuavaCacheStats.register(
        uuid2ProjectCacheStatsProvider(),
        "atomData",
        "uuid2project",
        "Space UUID to Project atom cache");
  }

  private final Supplier<CacheStats> id2ProjectCacheStatsProvider() {
    return id2project::stats;
  }

  private final Supplier<CacheStats> name2ProjectCacheStatsProvider() {
    return name2project::stats;
  }

  private final Supplier<CacheStats> uuid2ProjectCacheStatsProvider() {
    return uuid2project::stats;
  }

  @Override
  public final void reset() {
    id2project.invalidateAll();
    name2project.invalidateAll();
    uuid2project.invalidateAll();
  }

  /**
   * E.g. 0 or 42 gives false, -126 gives false, -5 gives true.
   */
  protected boolean cannotBeValid(int id) {
    if (id >= 0) return false;
    // -126 is the only negative project ID that may be valid.
    switch (id) {
      case -126:
        return false;
      default:
        return true;
    }
  }

  protected boolean cannotBeValid(String name) {
    if (name == null) return true;
    return false;
  }

  /**
   * Projects without a UUID are left out of the UUID index, since the cache cannot store a null
   * key.
   */
  private final void tryToPutForUuid(P project) {
    UUID uuid = project.getUuid();
    if (uuid != null) {
      uuid2project.put(uuid, project);
    }
  }

  @Override
  public final P getProject(int id) {
    if (cannotBeValid(id)) {
      Debug.atoms.println(id + " cannot be a valid project ID; skipping cache load attempt.");
      return null;
    }
    try {
      // A load failure, or a loader returning null, comes out of get as an exception and ends in
      // the catch below.
      P loaded = id2project.get(id);
      // Seeding the name and UUID indexes with the same object spares their loaders a second
      // fetch.
      name2project.put(nameKey(loaded), loaded);
      tryToPutForUuid(loaded);
      return loaded;
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load project ID " + id);
      return null;
    }
  }

  @Override
  public final P getProject(String name) {
    if (cannotBeValid(name)) {
      Debug.atoms.println(name + " cannot be a valid project ID; skipping cache load attempt.");
      return null;
    }
    try {
      // The caller's name is lower-cased to match the keys written by nameKey.
      P loaded = name2project.get(name.toLowerCase());
      id2project.put(idKey(loaded), loaded);
      tryToPutForUuid(loaded);
      return loaded;
    }catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load project name " + name);
      return null;
    }
  }

  @Override
  public final P getProject(UUID uuid) {
    if (uuid == null) {
      Debug.atoms.println("Project UUID was null; skipping cache load attempt.");
      return null;
    }
    try {
      P loaded = uuid2project.get(uuid);
      id2project.put(idKey(loaded), loaded);
      name2project.put(nameKey(loaded), loaded);
      return loaded;
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e, "Failed to load project name " + uuid);
      return null;
    }
  }

  @Override
  public final void expireProject(P project) {
    if (project == null || !project.isValid()) return;
    // The copy cached by ID may still carry a name from before a rename; e.g. project 7 cached as
    // "Alpha" and renamed "Beta" has "alpha" dropped here and "beta" dropped below.
    P cachedById = id2project.getIfPresent(idKey(project));
    if (cachedById != null) {
      name2project.invalidate(nameKey(cachedById));
    }

    id2project.invalidate(idKey(project));
    name2project.invalidate(nameKey(project));
    UUID uuid = project.getUuid();
    if (uuid != null) {
      uuid2project.invalidate(uuid);
    }
  }

  @Override
  public final void registerAdminEventListeners(ProjectEventManager<D, P> events) {
    events.addProjectChangeListener(new String[]{"displayname"}, getProjectChangeListener());
  }

  protected ProjectChangeListener<D, P> getProjectChangeListener() {
    return new StandardProjectChangeListener();
  }
}
