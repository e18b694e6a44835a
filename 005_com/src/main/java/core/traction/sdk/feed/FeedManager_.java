/*
 * Keeps one server-wide feed manager whose existence and running state follow the license and the
 * server settings. init is the entry point: it does nothing without a current journal, and
 * otherwise either creates and starts or stops the instance, or stops and discards it. firstInit
 * also subscribes to cached license expiration events so that each one reruns init. Static
 * lifecycle methods lock the class, while instance methods lock the instance that guards the
 * running flag and the feed set.
 */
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

import tsi.admin.CachedLicenseExpirationEvent;
import tsi.admin.ServerAdmin;

public class FeedManager_ extends FeedManager
{
    private static FeedManager_ instance = null;

    private static final Object CACHED_LICENSE_EXPIRATION_EVENT_HANDLER = new Object() {
        @Subscribe
        public final void handleCachedLicenseExpirationEvent(CachedLicenseExpirationEvent event)
        {
            FeedManager_.init();
        }
    };

    /**
     * Performs 'first-time' initialization of the server-side feed-manager.
     * The current journal must exist when this is called. If no journal
     * exists, feed initialization will be skipped.
     */
    public static final synchronized void firstInit()
    {
        // Registration comes before init so that expiration events posted after first startup
        // still trigger reinitialization.
        ServerAdmin.events.register(CACHED_LICENSE_EXPIRATION_EVENT_HANDLER);
        init();
    }

    /**
     * Initializes the server-side feed-manager instance based on the settings
     * of the current license (if supported) and the current journal.
     * Depending on what's supported, this method will create, start, stop,
     * or destroy an instance of FeedManager_.
     */
    public static final void init()
    {
        // Without a journal there are no journal properties to read, so the current instance, if
        // any, is left exactly as it is.
        if (!ServerAdmin.hasCurrentJournal())
            return;

        if (supported())
            initForSupported();
        else
            initForUnsupported();
    }
    private static final synchronized void initForSupported()
    {
        Debug.feed.println("Feeds are supported; attempting to initialize FeedManager_ instance.");
        if (instance == null)
        {
            final GetProperty props = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
            // DEFAULT_FREQUENCY is handled in milliseconds and feeds_freq in minutes: 3,600,000 ms
            // becomes 60, and a property value of 15 becomes 900,000 ms. Integer division drops
            // any sub-minute remainder. The override runs only when an instance is created, and
            // the value it falls back to is whatever a previous override left.
            final long curDefaultFrequencyMins = FeedSettings_.DEFAULT_FREQUENCY / 1000L / 60L;
            final long newDefaultFrequencyMins = SimpleProperties.loadLong(props, "feeds_freq", curDefaultFrequencyMins);
            FeedSettings_.DEFAULT_FREQUENCY = newDefaultFrequencyMins * 60L * 1000L;
            instance = new FeedManager_();
            Debug.feed.println("Created new FeedManager_ instance.");
        }

        // Disabling only deactivates the instance and keeps it, so a later enable reactivates the
        // same object.
        if (enabled())
        {
            Debug.feed.println("Feeds are enabled; starting FeedManager_...");
            start();
        }
        else
        {
            Debug.feed.println("Feeds are NOT enabled; killing FeedManager_...");
            kill();
        }
    }
    /**
     * Only this path clears the instance, and only when the license no longer allows feeds.
     */
    private static final synchronized void initForUnsupported()
    {
        if (instance == null)
            return;

        Debug.feed.println("Feeds are NOT supported; killing FeedManager_...");
        kill();
        instance = null;
    }
    public static final synchronized FeedManager_ get()
    {
        return instance;
    }
    public static final synchronized void reset()
    {
        // Clearing the instance makes init build a new one, which rereads feeds_freq and the feed
        // list.
        kill();
        instance = null;
        init();
    }
    /**
     * Not synchronized itself; its only caller, initForSupported, already holds the class lock.
     */
    private static final void start()
    {
        if (instance != null)
        {
            if (!active())
                instance.activate();
        }
    }
    private static final synchronized void kill()
    {
        if (instance != null)
        {
            if (active())
                instance.deactivate();
        }
    }
    public static final synchronized boolean active()
    {
        if (instance == null)
            return false;
        return instance.isActive();
    }
    public static final boolean enabled()
    {
        return supported() && ServerAdmin.getServerDataInterpreter().getEnableFeedManager();
    }
    public static final boolean supported()
    {
        return ServerAdmin.getLicenseInfo().allowFeeds();
    }

    private final FeedSet_ serverFeeds = new FeedSet_();
    private boolean running = false;

    /**
     * Loads the configured feeds without starting updates; activate later reloads them with
     * updates started.
     */
    private FeedManager_()
    {
        loadFeedSet();
    }
    @Override
    public FeedSet getFeeds(final Context context) throws AuthenticationException
    {
        // The admin check runs before the lock is taken, so a rejected caller never contends for
        // it.
        context.getSecurityManager().checkServerAdminX();
        synchronized (this)
        {
            return serverFeeds;
        }
    }
    @Override
    public FeedSet getFeeds(final Context context, final Project project) throws AuthenticationException
    {
        context.getSecurityManager().checkReadX(project);
        return null;
    }
    private synchronized void activate()
    {
        Debug.feed.println("Activating FeedManager_ instance.");
        loadFeedSetAndStartUpdates();
        running = true;
    }
    private synchronized void deactivate()
    {
        Debug.feed.println("Deactivating FeedManager_ instance.");
        // Stops the feed set first and then the shared FeedProcessor, and clears the flag last so
        // isActive reports true until shutdown has been requested.
        serverFeeds.shutdown();
        FeedProcessor.shutdown();
        running = false;
    }
    private synchronized boolean isActive()
    {
        return running;
    }
    private void loadFeedSet()
    {
        updateFeedSet(false);
    }
    private void loadFeedSetAndStartUpdates()
    {
        updateFeedSet(true);
    }
    private synchronized void updateFeedSet(final boolean start)
    {
        // Reloads the feed list from settings on every call; the flag decides whether updates
        // begin.
        serverFeeds.update(core.traction.sdk.feed.FeedListSetting.load(), start);
    }
}
