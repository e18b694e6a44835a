/*
 * Presents one JPA server row as server data, using its object id as both the id and the name and
 * parsing the same string into the UUID. Properties come from the current JpaServer through a
 * volatile field, a forwarding wrapper and a per-instance PropertyCache. sync reloads the row by
 * id before invalidating the cache, so refilled values reflect the new row.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaServer;
import core.traction.journal.atom.data.ServerData;

import java.util.function.Supplier;

public final class DbServerData extends ServerData {

  private static final PropertyCache createCache(final JpaServer forServer) {
    Debug.logInfo(Debug.props,
        "Creating Property cache for DbServerData ("
        + forServer.getObjectId()
        + ":"
        + forServer.getName()
        + ").");
    return PropertyCache.createInstance();
  }

  private volatile JpaServer jpaServer;

  private final Supplier<GetProperty> fromJpaServer = ()-> { return jpaServer; };
  private final GetProperty rawProps = DynamicForwardingGetProperty.wrap(fromJpaServer);

  private final PropertyCache cache;
  private final GetProperty   propsWithCache;

  protected DbServerData(final JpaServer jpaServer) {
    super(jpaServer.getObjectId(),
        jpaServer.getObjectId(),
        JdbcUtil.uuidFromString(jpaServer.getObjectId()));
    this.jpaServer = jpaServer;

    this.cache = createCache(jpaServer);
    this.propsWithCache = this.rawProps.withCache(this.cache);
  }

  @Override
  public final boolean isActive() {
    return true;
  }

  @Override
  public final boolean canWriteConfiguration() {
    return true;
  }

  @Override
  public final GetProperty getProperties() {
    return this.propsWithCache;
  }

  public final void sync() {
    // this.id was set from the object id in the constructor, so the server is looked up again by
    // that same value.
    this.jpaServer = DbEngine.getRepositoryQueryManager().getServer(this.id);
    this.cache.invalidateAll();
  }
}
