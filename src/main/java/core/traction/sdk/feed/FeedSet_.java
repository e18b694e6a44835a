package core.traction.sdk.feed;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.feed.input.FeedSet;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A helper to manage a set of FeedHandles keyed by feed id.
 */
public final class FeedSet_ implements FeedSet {
    /**
     * Iterable view over a snapshot of handles; each iteration maps them to their feeds lazily, so
     * a feed replaced later in the set is not seen.
     */
    private static final class FeedCollection implements Iterable<Feed_> {
        private final List<FeedHandle>  handles;

        private FeedCollection(List<FeedHandle> handles) {
            this.handles = handles;
        }

        @Override
        public final Iterator<Feed_> iterator() {
            return handles.stream().map(FeedHandle::getFeed).iterator();
        }
    }

    /** The map. This doesn't need to handle concurrency - everyone will use the
     * sync-methods to get to it. */
    private final Map<String, FeedHandle>   map = new HashMap<>();

    @Override
    public Feed getFeed(String id) {
        final FeedHandle    ref;
        // Only the map lookup is locked; getFeed() on the handle runs outside the monitor.
        synchronized (this) {
            ref = map.get(id);
        }
        return ref == null ? null : ref.getFeed();
    }

    public synchronized FeedHandle getFeedRef(String id) {
        return map.get(id);
    }

    @Override
    public Iterable<? extends Feed> getFeeds() {
        return new FeedCollection(getAllHandles());
    }
    /**
     * Copies the values under the lock, then sorts the copy outside it, so callers get a private
     * list ordered by FeedHandle's natural order.
     */
    final List<FeedHandle> getAllHandles() {
        final List<FeedHandle>  handles;
        synchronized (this) {
            handles = new ArrayList<>(map.values());
        }
        Collections.sort(handles);
        return handles;
    }

    /**
     * getAllHandles re-enters this monitor, which Java permits because the lock is reentrant.
     */
    public synchronized void shutdown() {
        for (FeedHandle feed : getAllHandles()) {
            feed.cancel();
        }
    }

    /**
     * A handle with the same id replaces the old one in the map without cancelling it; the new
     * handle is refreshed at once.
     */
    public synchronized FeedHandle addNewFeed(FeedSettings_ settings) {
        final FeedHandle ref = new FeedHandle(settings);
        map.put(settings.id, ref);
        ref.refresh();
        return ref;
    }
    /**
     * Null or empty input returns an immutable empty list; otherwise the returned list is mutable
     * and in input order.
     */
    public synchronized List<FeedHandle> addNewFeeds(List<FeedSettings_> settings) {
        if (CollectionsUtil.isNullOrEmpty(settings)) {
            return ImmutableList.of();
        }
        final List<FeedHandle> ret = new ArrayList<>(settings.size());
        for (FeedSettings_ newFeedSettings : settings) {
            ret.add(addNewFeed(newFeedSettings));
        }
        return ret;
    }
    /**
     * Returns true only when a handle with that id was present; the removed handle is deleted, not
     * just cancelled.
     */
    public synchronized boolean delete(FeedSettings_ settings) {
        final FeedHandle    delete = map.remove(settings.id);
        if (delete != null) {
            delete.delete();
        }
        return delete != null;
    }

    /**
     * Unknown ids are ignored silently.
     */
    public synchronized void refresh(FeedSettings_ refresh) {
        final FeedHandle    ref = map.get(refresh.id);
        if (ref != null) {
            ref.refresh();
        }
    }
    /**
     * A null list throws NullPointerException, unlike addNewFeeds.
     */
    public synchronized void refresh(List<FeedSettings_> refresh) {
        for (FeedSettings_ s : refresh) {
            refresh(s);
        }
    }

    /** Modify an existing feed. */
    public synchronized void modify(FeedSettings_ update) {
        // Unknown ids are ignored; modify never adds a feed.
        FeedHandle  ref = map.get(update.id);
        if (ref != null) {
            final FeedSettings_ current = ref.getSettings();
            // Same config (id, source, frequency, active) keeps the running handle and only swaps
            // settings; turning post on from off posts right away.
            if (update.isSameFeedConfig(current)) {
                ref.updateSettings(update);
                if (update.post && !current.post) {
                    ref.post();
                }
            } else {
                boolean refresh = false;
                // A changed source clears the last update and error on the old feed object before
                // the handle is replaced.
                if (!update.isSameFeedSource(current)) {
                    final Feed_ feed = ref.getFeed();
                    feed.setLastUpdate(null);
                    feed.setLastError(null);
                    refresh = true;
                }
                // Blow out the old one, and make a new one
                ref.cancel();
                // Any config change replaces the handle, because schedule and source are fixed
                // when a handle is built.
                ref = new FeedHandle(update);
                map.put(update.id, ref);
                // Refresh if the source changed, otherwise just start
                if (refresh) {
                    ref.refresh();
                } else {
                    ref.start();
                }
            }
        }
    }

    /**
     * Updates the feeds from the given settings. Current feeds which are no
     * longer listed or whose configuration changed are cancelled and removed,
     * and a new handle is created for every listed feed.
     *
     * @param start
     *          If we should start the active feeds.
     */
    public synchronized void update(List<FeedSettings_> settings, boolean start) {
        // An empty map is treated as startup, so loaded feeds keep their stored last-update time.
        final boolean   duringStartup = this.map.isEmpty();
        // create a map of id->new setting for quick lookup
        final HashMap<String,FeedSettings_>   newMap = new HashMap<>();
        if (settings != null) {
            for (FeedSettings_ setting : settings) {
                // Duplicate ids in the list keep the last entry.
                newMap.put(setting.getId(), setting);
            }
        }

        // walk the current feeds, to see if we need to cancel and remove
        Iterator<Map.Entry<String, FeedHandle>> curiter = this.map.entrySet().iterator();
        while(curiter.hasNext()) {
            Map.Entry<String, FeedHandle> cur = curiter.next();
            String id = cur.getKey();
            FeedHandle ref = cur.getValue();

            FeedSettings_ newSettings = newMap.get(id);
            // Feeds no longer listed, or with a changed config, are cancelled and dropped;
            // unchanged ones stay only until the loop below.
            if (newSettings == null || !newSettings.isSameFeedConfig(ref.getSettings())) {
                ref.cancel();
                curiter.remove();
            }
        }

        // walk the settings map, to add any feeds and potentially schedule
        for (Map.Entry<String, FeedSettings_> cur : newMap.entrySet()) {
            String id = cur.getKey();
            FeedSettings_ newSettings = cur.getValue();

            // Every listed feed gets a fresh handle, even when its config was unchanged; the old
            // handle kept above is cancelled when it is replaced.
            FeedHandle handle = new FeedHandle(newSettings);
            final FeedHandle old = this.map.put(id, handle);
            if (old != null) {
                old.cancel();
            }

            if (!duringStartup) {
                final Feed_ feed = handle.getFeed();
                // Outside of startup, clear the last update so the feed
                // will be scheduled below
                feed.setLastUpdate(null);
            }

            // If we're supposed to do scheduling, then do it.
            if (start && newSettings.active) {
                // Inactive feeds get a handle but are never started here.
                handle.start();
            }
        }
    }
}
