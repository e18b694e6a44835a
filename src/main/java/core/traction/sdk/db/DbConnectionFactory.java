package core.traction.sdk.db;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.event.ServerStoppedEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import tsi.admin.ServerAdmin;

/**
 * Provides access to Connections from a pooling DataSource.  Connections can be obtained by JDBC connection parameters,
 * and a pool will be created for them if a pool with the same pool key is not already available.  Static method
 * {@link #instance()} provides access to an instance of {@link DbConnectionFactory}.<br>
 * <br>
 * Pools are limited to 32 connections total and 8 idle by default but may be configured (<code>conn_pool_max_total</code>
 * and <code>conn_pool_max_idle</code> respectively).  The maximum time to wait for a SQL connection from the pool may also
 * be configured via <code>conn_pool_max_wait_ms</code>.  Existing pools are reconfigured when the JDBC caches are cleared.<br>
 * <br>
 * Getting a connection is retried if none is returned from the pool.  By default this happens up to 15 times
 * (<code>conn_retries_max</code>) with a half second pause between each retry (<code>conn_retries_wait_ms</code>).<br>
 * <br>
 * If a connection cannot be obtained and no retries have been configured, a {@link SQLException} is thrown.  If retries are configured and the
 * maximum number is reached without a connection being obtained, an {@link SQLException} is thrown.<br>
 * <br>
 * The number of retries is limited to 500 and the time to wait in between retries to 30 seconds.
 */
public final class DbConnectionFactory {
  
  private static final String POOLING_DRIVER_CLASS_SPEC = "org.apache.commons.dbcp2.PoolingDriver";
  
  private volatile static DbConnectionFactory instance;
  /**
   * Get the instance of {@link DbConnectionFactory}
   * @return the instance
   * @throws IllegalStateException if not yet initialized
   */
  public static final synchronized DbConnectionFactory instance() {
    // Throws until initialize has run, so no caller ever receives a null factory.
    if (instance==null)
      throw new IllegalStateException("Not yet initialized.");
    return instance;
  }
  
  /**
   * Create the shared instance if it hasn't yet been.  This is protected against being called twice (as tracked via {@link #instance}).
   * @throws IllegalStateException if already called
   */
  public static final synchronized void initialize() {
    if (instance!=null)
      throw new IllegalStateException("This may only happen once -- during service bootstrapping.");
    instance = createInstance();
    
    // The event listener is registered only when a journal exists. Without it, clearing caches
    // never resets the pools and server stop never closes them.
    if (ServerAdmin.hasCurrentJournal())
      Engine.events.register(EVENT_LISTENER);
  }
  
  private final static DbConnectionFactory createInstance() {
    GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    return new DbConnectionFactory(createPoolTracker(serverProps), getMaxRetries(serverProps), getWaitBetweenRetriesMs(serverProps));
  }
  private final static PoolTracker createPoolTracker(GetProperty serverProps) {
    return PoolTracker.createInstance(serverProps);
  }
  private final static int getMaxRetries(GetProperty serverProps) {
    // Clamped to the range 0 to 500. For example, 1000 becomes 500 and -3 becomes 0.
    return Math.max(Math.min(serverProps.getIntProperty("conn_retries_max", 15), 500), 0);
  }
  private final static long getWaitBetweenRetriesMs(GetProperty serverProps) {
    // Capped at 30000 ms with no lower clamp. A value of 0 or below skips the pause, as the check
    // in the retry loop shows.
    return Math.min(serverProps.getLongProperty("conn_retries_wait_ms", 500), 30000);
  }
  private final static PoolingDriver poolingDriver() {
    try {
      // This lookup succeeds only because the static initializer has already loaded the dbcp2
      // driver class, which registers itself with DriverManager.
      return (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");
    } catch (SQLException ex) {
      throw new CannotInitializeException("Can't load " + "PoolingDriver" + " (jdbc:apache:commons:dbcp:)", ex);
    }
  }
  
  private final static class PoolTracker {
    
    private static final int DEFAULT_MAX_TOTAL = 32;
    private static final int DEFAULT_MAX_IDLE = 8;
    private static final long DEFAULT_MAX_WAIT = 2000;
    
    static final PoolTracker createInstance(GetProperty serverProps) {
      return new PoolTracker(poolingDriver(),
          SimpleProperties.loadInt(serverProps, "conn_pool_max_total", DEFAULT_MAX_TOTAL),
          SimpleProperties.loadInt(serverProps, "conn_pool_max_idle", DEFAULT_MAX_IDLE),
          Duration.ofMillis(SimpleProperties.loadLong(serverProps, "conn_pool_max_wait_ms", DEFAULT_MAX_WAIT)));
    }
    
    private final PoolingDriver driver;
    private final ConcurrentMap<String, RegisteredPool> pools = new ConcurrentHashMap<String, RegisteredPool>();
    private volatile int maxTotal;
    private volatile int maxIdle;
    private volatile Duration maxWait;
    /**
     * Read and written only inside synchronized methods, so it needs no volatile modifier, unlike
     * the limits that the MBeans read without a lock.
     */
    private boolean stopped;
    
    private static final class RegisteredPool {
      private final JdbcParameters params;
      private final GenericObjectPool<PoolableConnection> pool;
      private RegisteredPool(JdbcParameters params, GenericObjectPool<PoolableConnection> pool) {
        this.params = params;
        this.pool = pool;
      }
      @Override
      public final String toString() {
        return this.params + ":{active=" + this.pool.getNumActive() + "; idle=" + this.pool.getNumIdle() + "}";
      }
      public final String getName() {
        return params.getPoolKey();
      }
      public final void close(PoolingDriver driver) {
        try {
          Debug.logInfo("Closing JDBC pool " + this);
          driver.closePool(getName());
        } catch (Exception ex) {
          Debug.logError(ex, "Unexpected error closing pool '" + pool + "'");
        }
      }
    }
    
    private PoolTracker(PoolingDriver driver, int maxTotal, int maxIdle, Duration maxWait) {
      this.driver = driver;
      this.maxTotal = maxTotal;
      this.maxIdle = maxIdle;
      this.maxWait = maxWait;
      this.stopped = false;
    }
    
    public final int size() {
      return pools.size();
    }
    
    /**
     * The lookup and the creation happen under the tracker monitor, so two threads asking for the
     * same pool key create only one pool.
     */
    public final void register(JdbcParameters params) throws SQLException {
      Objects.requireNonNull(params, "JDBC connection details");
      String key = params.getPoolKey();
      synchronized(this) {
        // After stop, registration throws ServerShuttingDownException, so no new pool is opened
        // during shutdown.
        checkNotStoppedX();
        RegisteredPool pool = pools.get(key);
        if (pool==null)
          registerImpl(params);
        else
          Debug.jdbc.println("Found existing pool ", pool);
      }
    }
    
    /**
     * Rereads the limits and applies them to existing pools in place, without closing them. Pools
     * created afterwards pick up the new values through configurePool.
     */
    public final synchronized void reset() {
      checkNotStoppedX();
      
      Debug.logInfo("Resetting JDBC pool tracker.");
      
      GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
      this.maxTotal = SimpleProperties.loadInt(serverProps, "conn_pool_max_total", DEFAULT_MAX_TOTAL);
      this.maxIdle = SimpleProperties.loadInt(serverProps, "conn_pool_max_idle", DEFAULT_MAX_IDLE);
      this.maxWait = Duration.ofMillis(SimpleProperties.loadLong(serverProps, "conn_pool_max_wait_ms", DEFAULT_MAX_WAIT));
      
      for (RegisteredPool pool : pools.values())
        configurePool(pool.pool);
    }
    
    /**
     * Idempotent. A second call returns at once, and after the first call every register and reset
     * throws.
     */
    public final synchronized void stop() {
      if (stopped)
        return;
      stopped = true;
      Debug.logInfo("Stopping JDBC pool tracker.");
      for (RegisteredPool pool : pools.values())
        pool.close(driver);
    }
    
    private final synchronized void checkNotStoppedX() {
      if (stopped)
        throw new ServerShuttingDownException();
    }
    
    private final synchronized void registerImpl(JdbcParameters params) throws SQLException {
      
      // make sure the JDBC driver class is loaded
      params.getType().getDriverClass();
      
      /*
       * The connection factory creates connections from the parameters, the PoolableConnectionFactory wraps them
       * for the pool, and the pool is registered with the PoolingDriver under the parameters' pool key.
       * Statements and result sets obtained from pooled connections must still be closed.
       */
      ConnectionFactory factory = params.createConnectionFactory();
      
      PoolableConnectionFactory pooling = new PoolableConnectionFactory(factory, null);
      
      pooling.setDefaultAutoCommit(true);
      pooling.setDefaultReadOnly(false);
      
      GenericObjectPool<PoolableConnection> pool = new GenericObjectPool<PoolableConnection>(pooling);
      // The factory and the pool refer to each other, so the pool must be attached before any
      // connection is created.
      pooling.setPool(pool);
      // shared configuration so all pools are set up the same way
      configurePool(pool);
      
      String poolName = params.getPoolKey();
      // Registered with the driver before being added to the map. The pool key is therefore the
      // name later resolved through the pool URL in getConnectionImpl.
      driver.registerPool(poolName, pool);
      
      RegisteredPool poolInfo = new RegisteredPool(params, pool);
      pools.put(poolName, poolInfo);
      Debug.logInfo("Registered JDBC pool " + poolInfo + " using " + factory);
      
    }
    
    private final void configurePool(GenericObjectPool<PoolableConnection> pool) {
      pool.setMaxTotal(maxTotal);
      pool.setMaxIdle(maxIdle);
      pool.setMaxWait(maxWait);
    }
    
    public final String getInfo() {
      return StringUtil.join(pools.values(), ", ");
    }
    
    @SuppressWarnings({ "unused" })
    private final ObjectPool<? extends Connection> getPool(String poolName) {
      try {
        return driver.getConnectionPool(poolName);
      } catch (SQLException ex) {
        return null;
      }
    }
    
  }
  
  private final PoolTracker pools;
  private final int defaultRetries;
  private final long waitBetweenRetriesMs;
  
  private DbConnectionFactory(PoolTracker pools, int defaultRetries, long waitBetweenRetriesMs) {
    this.pools = pools;
    this.defaultRetries = defaultRetries;
    this.waitBetweenRetriesMs = waitBetweenRetriesMs;
  }
  
  /**
   * Tries to get a connection, retrying the configured default number of times.  In addition,
   * see {@link #getConnectionWithRetries(JdbcParameters, int)}.
   * @param params the connection parameters (will be used to create a pool if one does not already exist) -- the {@link JdbcParameters#getPoolKey() pool key}
   * is used to determine the existence of a pool.
   * @return a connection -- will automatically retry a number of times if the pool returns nothing.
   * @throws SQLException if the pool for the given parameters doesn't exist and a new one couldn't be created, or if no
   * connection could be obtained.
   */
  public final Connection getConnectionWithRetries(JdbcParameters params) throws SQLException {
    return getConnectionWithRetries(params, defaultRetries);
  }
  
  /**
   * Tries to get a connection and will automatically retry a given number of times if it doesn't initially succeed.
   * If it doesn't succeed and no retries have been set up, a SQL exception is thrown.  If retries have been set up, and
   * no connection is available after the maximum number of retries have been attempted, an SQLException is thrown.<br>
   * <br>
   * Will always attempt to fetch one connection even if 0 is passed in.<br>
   * <br>
   * It's recommended that most calls be made to {@link #getConnectionWithRetries(JdbcParameters)} since that will allow
   * for administrator configuration.
   * @param params the connection parameters (will be used to create a pool if one does not already exist)
   * @param maxRetries zero or a positive number of times to try to fetch the connection if null is returned on the first try
   * @return a connection -- will automatically retry a number of times if the pool returns nothing.
   * @throws SQLException if the pool for the given parameters doesn't exist and a new one couldn't be created, or if the
   * maximum number of retries was reached without getting a connection.
   */
  public final Connection getConnectionWithRetries(JdbcParameters params, int maxRetries) throws SQLException {
    
    // A negative value is treated as 0, which still allows exactly one attempt.
    maxRetries = Math.max(0, maxRetries);
    
    int remainingRetries = maxRetries;
    
    // The pool is registered on every call, but creation happens only for a key that has not been
    // seen before.
    pools.register(params);
    
    Connection ret = getConnectionImpl(params);
    while (ret==null) {
      // For example, with maxRetries 15 the loop makes 16 attempts in total, which is the
      // maxRetries+1 reported in the message.
      if (remainingRetries==0) {
        // the number of attempts is only reported if retries were allowed
        if (maxRetries==0)
          throw new SQLException("Failed to obtain a database connection.");
        else
          throw new SQLException("Failed to obtain a database connection in " + (maxRetries+1) + " attempts.");
      } else {
        remainingRetries--;
        Debug.err.println("Connection pool returned null connection. Will try again in a moment.");
        if (waitBetweenRetriesMs>0)
          ThreadsUtil.tryToSleep(waitBetweenRetriesMs);
      }
      ret = getConnectionImpl(params);
    }
    
    Debug.jdbc.println("Retrieved ", ret, " from pool for ", params);
    return ret;
  }
  
  /**
   * Equivalent to calling {@link #getConnectionWithRetries(JdbcParameters, int)} with 0.<br>
   * <br>
   * The connection should be closed when no longer needed.
   * @param params the connection parameters (will be used to create a pool if one does not already exist)
   * @return a best effort attempt to get a connection -- will not automatically retry.
   * @throws SQLException if the pool for the given parameters doesn't exist and a new one couldn't be created, or if no
   * connection could be obtained.
   */
  public final Connection getConnection(JdbcParameters params) throws SQLException {
    return getConnectionWithRetries(params, 0);
  }
  
  private final Connection getConnectionImpl(JdbcParameters params) throws SQLException {
    String url = params.getPoolUrl();
    
    // the pooled connection is wrapped so that its use is metered
    Connection conn = JdbcUtil.getMeteredConnection(DriverManager.getConnection(url));
    if (conn==null) {
      Debug.logWarning("No Connection retrieved for " + params + "(" + url + ")");
    } else {
      Debug.jdbc.println("Retrieved Connection ", conn, " for ", params, " (" , url, ")");
    }
    
    return conn;
  }
  
  public interface PoolsInfoMBean {
    public int getPoolCount();
    public String getPoolInfo();
    public int getMaxConnectionsTotal();
    public int getMaxConnectionsIdle();
    public String getMaxWaitTimeFormatted();
  }
  public final static class PoolsInfo implements PoolsInfoMBean {
    @Override
    public final int getPoolCount() {
      // Each MBean getter reads the volatile instance once, so it returns a default value instead
      // of failing before initialization.
      DbConnectionFactory current = instance;
      if (current==null)
        return 0;
      return current.pools.size();
    }
    @Override
    public final String getPoolInfo() {
      DbConnectionFactory current = instance;
      if (current==null)
        return "";
      return current.pools.getInfo();
    }
    @Override
    public final int getMaxConnectionsTotal() {
      DbConnectionFactory current = instance;
      if (current==null)
        return 0;
      return current.pools.maxTotal;
    }
    @Override
    public final int getMaxConnectionsIdle() {
      DbConnectionFactory current = instance;
      if (current==null)
        return 0;
      return current.pools.maxIdle;
    }
    @Override
    public final String getMaxWaitTimeFormatted() {
      DbConnectionFactory current = instance;
      if (current==null)
        return "-";
      return DurationFormats.getFormattedDuration(current.pools.maxWait);
    }
  }
  
  public static final class MBeans extends JmxBeanProvider {
    
    public MBeans(Configuration config) {
      super(config);
    }
    
    @Override
    public final void registerJmxBeans(JmxRegistry registry) {
      registry.addMBean(new PoolsInfo(), "jdbc.pools");
    }
    
  }
  
  private final static Object EVENT_LISTENER = new Object() {
    
    @Subscribe
    public final void onCachesCleared(CachesClearedEvent event) {
      if (event.getTypes().contains(CacheType.JDBC))
        instance.pools.reset();
    }
    
    @Subscribe
    public final void onServerStopped(ServerStoppedEvent event) {
      DbConnectionFactory current = instance;
      if (current!=null)
        current.pools.stop();
    }
    
  };
  
  /*
   * Load the dbcp2 pooling driver so that it is registered with the DriverManager
   */
  
  static {
    try {
      // Loading the class registers the dbcp2 PoolingDriver with DriverManager. A failure makes
      // this class unusable by throwing CannotInitializeException.
      Class.forName(POOLING_DRIVER_CLASS_SPEC);
    } catch (Exception ex) {
      Debug.reportStaticInitializerError(ex);
      throw new CannotInitializeException(ex);
    }
  }
  
}
