/*
 * Caches the label names of each project as one map per project ID, loaded lazily through a Guava
 * LoadingCache whose loader comes from a factory. Lookups by label-name ID or UUID first turn the
 * key into a project ID with factory-supplied functions, then fetch that project's whole map and
 * ask it for the entry; lookup by project, type and name goes straight to the map. Keys that
 * cannot be valid return null without loading, and any load failure is logged and also yields
 * null. Once registered, admin listeners evict a project's map on rename, delete or a label's
 * active change, so the next lookup reloads it.
 */
package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.cache.GuavaCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.BaseLabelChangeListener;
import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.LabelActiveChangeEvent;
import core.traction.journal.admin.event.LabelChangeListener;
import core.traction.journal.admin.event.LabelEventManager;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleLabelNameCache<
    D,
    P extends Project_,
    L extends LabelName_> implements LabelNameCache<D, P, L> {

  /**
   * Keyed by project ID; each value holds every label name of one project, so expiring a single
   * label drops and later reloads the whole project's map.
   */
  private final LoadingCache<Integer, ProjectLabelNamesMap<L>> id2labels;
  /**
   * Called on every ID lookup before the cache is consulted; the mapping from label to project is
   * not itself cached here.
   */
  private final Function<Long,Integer> labelNameId2projectId;
  private final Function<UUID, Integer> labelNameUuid2projectId;

  /**
   * The constructor calls each of these getters once and keeps the results for the cache's
   * lifetime.
   */
  public static interface CacheLoaderFactory<L extends LabelName_> {
    public CacheLoader<Integer, ProjectLabelNamesMap<L>> getProjectLabelNamesMapLoader();
    public Function<Long, Integer> getLabelNameId2ProjectIdProvider();
    public Function<UUID, Integer> getLabelNameUuid2ProjectIdProvider();
  }

  protected class StandardLabelChangeListener extends BaseLabelChangeListener<D, L> {
    @Override
    public void activeChanged(L source, LabelActiveChangeEvent<D> e) {
      expireLabelName(source);
    }
  }

  protected class StandardProjectChangeListener extends BaseProjectChangeListener<D, P> {
    /**
     * Expiring the project also expires any label names in that project as well.
     */
    @Override
    public void nameChanged(P source, ProjectRenameEvent<D> e) {
      expireProject(source);
    }
    @Override
    public void deleted(P source, ProjectDeleteEvent<D> e) {
      expireProject(source);
    }
  }

  /**
   * No size limit or expiry is set, so entries stay until invalidated or reset; recordStats is
   * needed for the registered stats supplier to report real hit and miss counts.
   */
  public SimpleLabelNameCache(CacheLoaderFactory<L> loaders) {
    id2labels = CacheBuilder.newBuilder()
        .recordStats()
        .build(loaders.getProjectLabelNamesMapLoader());

    labelNameId2projectId = loaders.getLabelNameId2ProjectIdProvider();
    labelNameUuid2projectId = loaders.getLabelNameUuid2ProjectIdProvider();

    GuavaCacheStats.register(
        id2LabelsCacheStatsProvider(),
        "atomData",
        "id2labels",
        "Space ID to LabelName collection atom cache");
  }

  /**
   * A method reference rather than a snapshot, so the stats registry reads current figures each
   * time it asks.
   */
  private final Supplier<CacheStats> id2LabelsCacheStatsProvider() {
    return id2labels::stats;
  }

  @Override
  public final void reset() {
    id2labels.invalidateAll();
  }

  /**
   * A label's pid() is used as the project-ID key, which is what lets expireLabelName find the
   * label's project map.
   */
  private final Integer idKey(L ln) {
    return ln.pid();
  }

  private final Integer idKey(P project) {
    return project.getId();
  }

  /**
   * Only negative IDs are rejected; zero passes through to the project lookup.
   */
  protected boolean cannotBeValidLabelNameId(long labelNameId) {
    if (labelNameId < 0) return true;
    return false;
  }

  /**
   * For example 5 gives false, -126 gives false, and -1 gives true.
   */
  protected boolean cannotBeValidProjectId(int projectId) {
    if (projectId >= 0) return false;
    // -126 is the only negative project ID that may be valid.
    switch (projectId) {
      case -126:
        return false;
      default:
        return true;
    }
  }

  @Override
  public final L getLabelName(long labelNameId) {
    // Trace: ID -3 returns null at once; ID 42 is mapped to its project, say 7, which passes the
    // check, then project 7's map is loaded or reused and asked for label 42.
    if (cannotBeValidLabelNameId(labelNameId)) return null;
    int projectId = this.labelNameId2projectId.apply(labelNameId);
    if (cannotBeValidProjectId(projectId)) return null;
    try {
      // On a miss the loader runs here; a loader exception, or a loader returning null, surfaces
      // as an exception caught below.
      return id2labels.get(projectId).getLabelName(labelNameId);
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e,
          "Failed to load ProjectLabelNamesMap " + projectId);
      return null;
    }
  }

  @Override
  public final L getLabelName(int projectId, LabelType labelType, String labelName) {
    if (cannotBeValidProjectId(projectId)) return null;
    try {
      return id2labels.get(projectId).getLabelName(labelType, labelName);
    } catch (Exception e) {
      Debug.logInfo(
          Debug.atoms,
          e,
          "Failed to load ProjectLabelNamesMap " + projectId + " (" + labelType + ", " + labelName + ")");
      return null;
    }
  }

  @Override
  public final L getLabelName(UUID uuid) {
    if (uuid == null) return null;
    int projectId = this.labelNameUuid2projectId.apply(uuid);
    if (cannotBeValidProjectId(projectId)) return null;
    try {
      return id2labels.get(projectId).getLabelName(uuid);
    } catch (Exception e) {
      Debug.logInfo(Debug.atoms, e,
          "Failed to load ProjectLabelNamesMap " + projectId);
      return null;
    }
  }

  @Override
  public final void expireProject(P project) {
    // Invalid projects are skipped, so nothing is evicted for them.
    if (project == null || !project.isValid()) return;
    id2labels.invalidate(idKey(project));
  }

  @Override
  public final void expireLabelName(L labelName) {
    if (labelName == null || !labelName.isValid()) return;
    // getIfPresent peeks without triggering a load, so expiring a label whose project is not
    // cached does no loading.
    ProjectLabelNamesMap<L> pl = id2labels.getIfPresent(idKey(labelName));
    if (pl != null) {
      id2labels.invalidate(idKey(labelName));
    }
  }

  protected LabelChangeListener<D, L> getLabelChangeListener() {
    return new StandardLabelChangeListener();
  }

  protected ProjectChangeListener<D, P> getProjectChangeListener() {
    return new StandardProjectChangeListener();
  }

  @Override
  public final void registerAdminEventListeners(ProjectEventManager<D, P> projEvents, LabelEventManager<D, L> lnEvents) {
    // The project listener is registered with an empty string array and the label listener with
    // two field names; subclasses can override the two getters to supply other listeners.
    projEvents.addProjectChangeListener(new String[]{}, getProjectChangeListener());
    lnEvents.addLabelChangeListener(new String[]{"description", "icon_file"}, getLabelChangeListener());
  }
}
