/*
 * Presents one JPA user row as user data, with the user id, the name and a UUID parsed from the
 * object id. Activity, principal encoding and properties are all read from the JpaUser currently
 * held. The entity lives in a volatile field that the forwarding supplier reads at call time. sync
 * reloads it by id and then invalidates the per-instance PropertyCache, so later reads and cache
 * refills use the new row.
 */
package core.traction.db.atom.data;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaUser;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.PasswordField;

import java.util.Date;
import java.util.Iterator;
import java.util.function.Supplier;

public class DbUserData extends UserData {

  private static final PropertyCache createCache(final JpaUser forUser) {
    Debug.logInfo(Debug.props,
        "Creating Property cache for DbUserData ("
        + forUser.getUserId()
        + ":"
        + forUser.getName()
        + ").");
    return PropertyCache.createInstance();
  }

  /**
   * Runs a repository query on each call and returns a new instance with its own cache.
   */
  public static final DbUserData getInstance(final int userId) {
    return new DbUserData(getJpaUser(userId));
  }

  private static final JpaUser getJpaUser(final int userId) {
    return DbEngine.getRepositoryQueryManager().getUserManager().getUserById(userId);
  }

  /**
   * Wraps an entity already in hand without another query; DbUserDataService uses it to map a
   * whole user list.
   */
  public static final DbUserData fromJpaUser(final JpaUser jpaUser) {
    return new DbUserData(jpaUser);
  }

  private volatile JpaUser jpaUser;

  private final Supplier<GetProperty> fromJpaUser = ()-> { return jpaUser; };
  private final GetProperty rawProps = DynamicForwardingGetProperty.wrap(fromJpaUser);

  private final PropertyCache cache;
  private final GetProperty propsWithCache;

  private DbUserData(final JpaUser jpaUser) {
    super(jpaUser.getUserId(),
        jpaUser.getName(),
        JdbcUtil.uuidFromString(jpaUser.getObjectId()));
    this.jpaUser = jpaUser;

    this.cache = createCache(jpaUser);
    this.propsWithCache = this.rawProps.withCache(this.cache);
  }

  @Override
  public final boolean isActive() {
    return this.jpaUser.getIsActive();
  }

  @Override
  public final String getPrincipalEncoding() {
    return this.jpaUser.getPrincipal().getEncoding();
  }

  @Override
  public final Iterator<PasswordField> getPasswordHistory(final Date startDate, final int minResults) {
    throw new NotQuiteImplementedException();
  }

  @Override
  public final GetProperty getProperties() {
    return this.propsWithCache;
  }

  public void sync() {
    // Swapping the entity before invalidating means no refill after the invalidation can read the
    // old row.
    this.jpaUser = DbEngine.getRepositoryQueryManager().getUserManager().getUserById((int)this.id);
    this.cache.invalidateAll();
  }
}
