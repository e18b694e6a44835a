/*
 * Presents one JPA project row as project data, with an id, a name and a UUID parsed from the
 * row's object id. Properties are read from the current JpaProject through a per-instance
 * PropertyCache. The entity sits in a volatile field that a supplier reads at call time, so sync
 * can swap in a freshly loaded row without rebuilding the property wrappers and then invalidate
 * the cache.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaProject;
import core.traction.journal.atom.data.ProjectData;

import java.util.function.Supplier;

public final class DbProjectData extends ProjectData {

  private static final PropertyCache createCache(final JpaProject forProject) {
    Debug.logInfo(Debug.props,
        "Creating Property cache for DbProjectData ("
        + forProject.getProjectId()
        + ":"
        + forProject.getName()
        + ").");
    return PropertyCache.createInstance();
  }

  /**
   * Each call queries the repository and builds a new instance with its own cache; nothing is
   * shared between calls for the same id.
   */
  public static final DbProjectData getInstance(final int projectId) {
    return new DbProjectData(getJpaProject(projectId));
  }

  private static final JpaProject getJpaProject(final int projectId) {
    return DbEngine.getRepositoryQueryManager().getProjectManager().getProjectById(projectId);
  }

  private volatile JpaProject jpaProject;

  private final Supplier<GetProperty> fromJpaProject = ()-> { return jpaProject; };
  private final GetProperty rawProps = DynamicForwardingGetProperty.wrap(fromJpaProject);

  private final PropertyCache cache;
  private final GetProperty propsWithCache;

  private DbProjectData(final JpaProject jpaProject) {
    super(jpaProject.getProjectId(),
      jpaProject.getName(),
      JdbcUtil.uuidFromString(jpaProject.getObjectId()));
    this.jpaProject = jpaProject;

    this.cache = createCache(jpaProject);
    this.propsWithCache = this.rawProps.withCache(this.cache);

    onChangeDisplayName();
  }

  @Override
  public final boolean isActive() {
    return this.jpaProject.getIsActive();
  }

  @Override
  public final boolean hasModifiableProperties() {
    return false;
  }

  @Override
  public final GetProperty getProperties() {
    return this.propsWithCache;
  }

  @Override
  public final boolean isModerated() {
    return true;
  }

  public final void sync() {
    // The entity is replaced before the cache is invalidated, so values refilled after the
    // invalidation come from the new row. this.id is narrowed back to the int used by getInstance.
    this.jpaProject = DbEngine.getRepositoryQueryManager().getProjectManager().getProjectById((int)this.id);
    this.cache.invalidateAll();
  }
}
