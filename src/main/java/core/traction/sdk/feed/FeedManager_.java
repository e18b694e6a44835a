package core.traction.sdk.feed;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.feed.input.FeedSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.admin.CachedLicenseExpirationEvent;
import tsi.admin.ServerAdmin;

public class FeedManager_ extends FeedManager {

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // LIFE CYCLE METHODS
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private static FeedManager_ instance = null;

  /**
   * Held in a static field so the registered subscriber stays the same object for as long as the
   * class is loaded.
   */
  private static final Object CACHED_LICENSE_EXPIRATION_EVENT_HANDLER =
      new Object() {
        @Subscribe
        public final void handleCachedLicenseExpirationEvent(
            CachedLicenseExpirationEvent cachedLicenseExpirationEvent) {
          // Re-evaluate whether feed support is allowed by the new license.
          init();
        }
      };

  /** Registers for license expiration events and initializes the feed manager. */
  public static final synchronized void firstInit() {
    // Registers before the first init() so that a license expiration from this point on re-runs
    // init() and can start or stop feeds.
    Engine.events.register(CACHED_LICENSE_EXPIRATION_EVENT_HANDLER);
    init();
  }

  /**
   * Initializes the feed manager.
   *
   * <ul>
   *   <li>If there is no current journal, then it does nothing.
   *   <li>If feeds are supported, then it attempts to create a new instance and check the enabled
   *       property to decide whether it should be running.
   *   <li>If feeds are not supported, then it deletes any previously existing instance, shutting
   *       down the FeedProcessor in the process.
   * </ul>
   */
  public static final void init() {
    // If there's no current journal, do nothing.
    if (!ServerAdmin.hasCurrentJournal()) {
      return;
    }

    // supported() is checked outside the lock, so the license can change before the synchronized
    // branch runs. The expiration handler calls init() again when that happens.
    if (supported()) {
      initForSupported();
    } else {
      initForUnsupported();
    }
  }

  private static final synchronized void initForSupported() {
    Debug.feed.println("Feeds are supported; attempting to initialize FeedManager_ instance.");

    // If feeds are supported, then we create the FeedManager if it does not
    // already exist.
    if (instance == null) {
      // The frequency is read only when the instance is first created. Later calls to init() keep
      // the existing instance and do not re-read "feeds_freq" until reset() or an unsupported
      // license clears it.
      GetProperty props =
          ServerAdmin.getJournalInfo()
              .getJournalDataInterpreter()
              .getPropertiesWithDefaults(); // Current defaults.
      // Converts the millisecond default to whole minutes, which is the unit "feeds_freq" is
      // stored in. Integer division drops any part of a minute.
      long defaultFrequencyMins = FeedSettings_.DEFAULT_FREQUENCY / 1000 / 60; // Current default.
      long loadedFrequencyMins =
          SimpleProperties.loadLong(props, "feeds_freq", defaultFrequencyMins);
      // Writes the loaded value back into the shared static default in milliseconds, so a
      // "feeds_freq" of 15 becomes 15 * 60 * 1000 = 900000. The default is read back in minutes on
      // line 79, so repeated runs keep the value steady.
      FeedSettings_.DEFAULT_FREQUENCY = loadedFrequencyMins * 60 * 1000;

      instance = new FeedManager_();

      Debug.feed.println("Created new FeedManager_ instance.");
    }

    // If feeds are enabled then we start the FeedManager; otherwise, we
    // kill it.
    if (enabled()) {
      Debug.feed.println("Feeds are enabled; starting FeedManager_...");
      start();
    } else {
      Debug.feed.println("Feeds are NOT enabled; killing FeedManager_...");
      kill();
    }
  }

  private static final synchronized void initForUnsupported() {
    // If feeds are not supported, then we delete the feed manager instance
    // if it exists.
    if (instance == null) {
      return;
    }

    Debug.feed.println("Feeds are NOT supported; killing FeedManager_...");

    // Deactivates before dropping the reference. Otherwise the feed set and FeedProcessor would
    // keep running with no instance left to shut them down.
    kill();
    instance = null;
  }

  /**
   * Returns the instance of the feed manager, which will be null if an instance has not been
   * created. This could happen if there is no current journal or feeds are not supported. In
   * general, calling init() is safe and will correctly instantiate a feed manager if it is needed.
   */
  public static final synchronized FeedManager_ get() {
    return instance;
  }

  public static final synchronized void reset() {
    // Stops any running instance first so that init() builds a fresh one with freshly loaded
    // settings.
    kill();
    instance = null;
    init();
  }

  /**
   * Not synchronized itself. It is called only from initForSupported(), which already holds the
   * class lock.
   */
  private static final void start() {
    // Skips activation when already running, so repeated init() calls do not restart updates.
    if (instance != null && !active()) {
      instance.activate();
    }
  }

  private static final synchronized void kill() {
    if (instance != null && active()) {
      instance.deactivate();
    }
  }

  public static final synchronized boolean active() {
    if (instance == null) {
      return false;
    } else {
      return instance.isActive();
    }
  }

  public static final boolean enabled() {
    return supported() && ServerAdmin.getServerDataInterpreter().getEnableFeedManager();
  }

  public static final boolean supported() {
    return ServerAdmin.getLicenseInfo().allowFeeds();
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // PUBLIC METHODS
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private final FeedSet_ serverFeeds = new FeedSet_();

  @Override
  public FeedSet getFeeds(Context context) throws AuthenticationException {
    // The rights check runs before the lock is taken, so a failed check throws
    // AuthenticationException without ever blocking on this instance.
    context.getSecurityManager().checkServerAdminX();

    synchronized (this) {
      return serverFeeds;
    }
  }

  @Override
  public FeedSet getFeeds(Context context, Project project) throws AuthenticationException {
    // Check right.
    context.getSecurityManager().checkReadX(project);

    // TODO -- implement project-level feeds.
    return null;
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // INTERNAL HELPER METHODS
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private boolean running = false;

  /**
   * Loads the feed set without starting updates. Updates start only through activate(), when feeds
   * are enabled.
   */
  private FeedManager_() {
    loadFeedSet();
  }

  private synchronized void activate() {
    Debug.feed.println("Activating FeedManager_ instance.");

    loadFeedSetAndStartUpdates();
    running = true;
  }

  private synchronized void deactivate() {
    Debug.feed.println("Deactivating FeedManager_ instance.");

    serverFeeds.shutdown();
    // Shuts down the processor as well as the server feeds, so no queued feed work outlives
    // deactivation.
    FeedProcessor.shutdown();
    running = false;
  }

  private synchronized boolean isActive() {
    return running;
  }

  private void loadFeedSet() {
    updateFeedSet(false);
  }

  private void loadFeedSetAndStartUpdates() {
    updateFeedSet(true);
  }

  private synchronized void updateFeedSet(boolean start) {
    serverFeeds.update(FeedListSetting.load(), start);
  }
}
