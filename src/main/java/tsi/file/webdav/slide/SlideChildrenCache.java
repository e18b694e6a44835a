/*
 * Caches WebDAV directory listings, keyed by directory path, and keeps them current from file
 * events instead of listing the directory again. On a miss, get wraps the directory in a retrieval
 * operation that the Guava cache runs. While it lists the children, the operation is registered,
 * so file events for that directory queue on it and are applied to the new listing when it closes.
 * Events for directories with a cached listing update that listing in place. Entries touched by
 * events are marked expired or added as placeholders, and each is fetched again when published.
 * createAndRegisterInstance must run before getInstance returns anything or events reach the
 * cache.
 */
package tsi.file.webdav.slide;

import com.google.common.annotations.Beta;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.event.FileEvent;
import core.traction.journal.event.FileEventListener;
import core.traction.journal.event.FileEventManager;
import core.traction.journal.event.FileMoveEvent;
import core.traction.server.background.SuperUserTaskService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavRuntimeException;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

import tsi.sdk.Context_;

@Beta
public final class SlideChildrenCache {
    /**
     * Stays null until createAndRegisterInstance runs; volatile so other threads see the instance
     * only once its listeners are registered.
     */
    private static volatile SlideChildrenCache instance;

    /**
     * Keyed by the decoded directory path with a trailing slash, the form produced by
     * DirectoryListingRetrievalOperation.getDirectoryPath.
     */
    private final Cache<String, DirectoryListing> cache;

    private SlideChildrenCache() {
        // Soft values let the garbage collector drop listings under memory pressure, so a
        // directory may be listed again at any time; the concurrency level is only a sizing hint
        // for Guava.
        cache = CacheBuilder.newBuilder()
                .concurrencyLevel(5)
                .softValues()
                .build();
    }

    /**
     * @param wrapper to an existent file
     */
    final Stream<CachedWebdavResourceData> get(ExistentWebdavResourceWrapper wrapper) throws WebdavException {
        final DirectoryListing listing;
        // try-with-resources makes close run after getImpl whether it returns or throws, so queued
        // changes reach the new listing and the operation leaves the registry.
        try (DirectoryListingRetrievalOperation operation = new DirectoryListingRetrievalOperation(wrapper)) {
            listing = getImpl(operation);
        }
        // The stream is lazy: placeholder and expired entries are fetched from the server only as
        // the caller consumes them.
        return listing.getAll();
    }

    private final DirectoryListing getImpl(DirectoryListingRetrievalOperation operation) throws WebdavException {
        try {
            // Guava runs the operation only when the key is absent, and concurrent callers for the
            // same key wait for that one load; on a hit call is never invoked, so the operation is
            // never registered and close does nothing.
            return cache.get(operation.getDirectoryPath(), operation);
        } catch (ExecutionException e) {
            // Checked exceptions thrown by call arrive wrapped; a WebdavException is rethrown
            // unchanged, anything else is converted to a runtime exception.
            Throwable cause = e.getCause();
            if (cause instanceof WebdavException)
                throw (WebdavException) cause;
            throw TractionRuntimeException.fromException(cause);
        }
    }

    /**
     * One attempt to fill the cache for a directory; it is the Callable the cache runs on a miss
     * and the target of events that arrive while the listing is fetched.
     */
    private final class DirectoryListingRetrievalOperation implements AutoCloseable, Callable<DirectoryListing> {
        private final ExistentWebdavResourceWrapper resourceWrapper;
        /**
         * Holds events for this directory that arrive between registration and close; close
         * applies them to the fetched listing.
         */
        private final DirectoryListingChanges waitingChanges = new DirectoryListingChanges();

        /**
         * Stays null if call never ran or threw, which makes close skip applying changes.
         */
        private DirectoryListing result = null;

        /**
         * Set only once call has registered, so close deregisters only operations that were
         * actually put into the registry.
         */
        private boolean registered = false;

        private DirectoryListingRetrievalOperation(ExistentWebdavResourceWrapper resourceWrapper) {
            this.resourceWrapper = resourceWrapper;
        }

        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof DirectoryListingRetrievalOperation))
                return false;
            return Objects.equals(this.resourceWrapper.get(),
                    ((DirectoryListingRetrievalOperation) other).resourceWrapper.get());
        }

        @Override
        public final int hashCode() {
            return Objects.hash(resourceWrapper);
        }

        @Override
        public final DirectoryListing call()
                throws WebdavException {
            // Registration comes before the server request, so events fired during the listing are
            // queued here rather than dropped; the listing is not yet in the cache, so the
            // in-place path would find nothing to update.
            SlideChildrenCache.this.operationsRegistry.register(this);
            this.registered = true;
            final List<? extends WebdavResource> resources = SlideChildrenCache.getChildResources(this.resourceWrapper
                    .get());
            // The listing keeps the decoded path with its trailing slash, like fetched entries.
            // Placeholder entries are later built by appending decoded file names to it.
            this.result = DirectoryListing.createInstance(getDirectoryPath(), resources);
            return this.result;
        }

        /**
         * Example: "/files/docs" becomes "/files/docs/", while "/files/docs/" is returned
         * unchanged. Cache and registry lookups for events use
         * FileEvent.getContainingDirectoryPath, so the key must have this form for events to find
         * their listing.
         */
        public final String getDirectoryPath() {
            final String path = resourceWrapper.getPath();
            if (path.endsWith("/")) {
                return path;
            }
            return path + "/";
        }

        public final DirectoryListingChanges getWaitingChanges() {
            return waitingChanges;
        }

        @Override
        public final void close() {
            // Changes are applied before the operation leaves the registry; until then new events
            // for this directory keep going to waitingChanges instead of the cached listing.
            if (this.result != null) {
                applyChanges(this.result);
            }
            if (this.registered) {
                SlideChildrenCache.this.onAfterFill(this);
            }
        }

        private final void applyChanges(DirectoryListing result) {
            if (!waitingChanges.isEmpty()) {
                result.update(waitingChanges);
            }
        }

    }

    /**
     * Lists the children of the given resource under the list-resources meter timer. A
     * WebdavRuntimeException that wraps a WebdavException is unwrapped so callers see the checked
     * exception.
     */
    public static final List<? extends WebdavResource> getChildResources(WebdavResource resource)
            throws WebdavException {
        try {
            try (Resource runningTimer = Meter.webdavRequestListResourcesAll
                    .getTimer()
                    .start()) {
                return resource.listWebdavResources();
            }
        } catch (WebdavRuntimeException e) {
            if (e.getCause() instanceof WebdavException) {
                throw (WebdavException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Tracks which directories currently have a listing being fetched, so events can be routed to
     * the in-flight operation instead of the cache.
     */
    private final DirectoryListingRetrievalOperations operationsRegistry = new DirectoryListingRetrievalOperations();

    private final void onAfterFill(DirectoryListingRetrievalOperation operation) {
        operationsRegistry.onCompleted(operation);
    }

    private final Object listener = new Object() {
        @Subscribe
        public final void onClearCaches(CachesClearedEvent event) {
            Set<CacheType> types = event.getTypes();
            // GENERAL takes precedence: if both types are present, everything is invalidated. GC
            // alone only triggers Guava's pending maintenance, such as removing entries whose soft
            // values were collected.
            if (types.contains(CacheType.GENERAL)) {
                SlideChildrenCache.this.cache.invalidateAll();
            } else if (types.contains(CacheType.GC)) {
                SlideChildrenCache.this.cache.cleanUp();
            }
        }
    };

    /**
     * Receives the journal's file events; both kinds go through the registry so in-flight listings
     * are not missed.
     */
    private final FileEventListener fileEventListener = new FileEventListener() {

        @Override
        public final void notifyFileEvent(FileEvent event) {
            SlideChildrenCache.this.onFileEvent(event);
        }

        @Override
        public final void notifyFileMoveEvent(FileMoveEvent event) {
            SlideChildrenCache.this.onFileMove(event);
        }
    };

    public static final SlideChildrenCache getInstance() {
        return instance;
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls register the listeners only
     * once. The instance is published only after both listeners are registered.
     */
    public static final synchronized void createAndRegisterInstance() {
        if (instance == null) {
            final SlideChildrenCache newInstance = new SlideChildrenCache();
            Engine.events.register(newInstance.listener);
            FileEventManager.addFileEventListener(newInstance.fileEventListener);
            instance = newInstance;
        }
    }

    private final void onFileMove(FileMoveEvent event) {
        // The registry splits a move into a delete at the source and a create at the destination,
        // each routed by its own directory.
        operationsRegistry.enqueueChange(event, this::onFileEventNotRunning);
    }

    private final void onFileEvent(FileEvent event) {
        operationsRegistry.enqueueChange(event, this::onFileEventNotRunning);
    }

    /**
     * Used when no listing is being fetched for the event's directory. If no listing is cached,
     * nothing is done, because the next get lists the directory from the server. Otherwise a
     * one-event change set is applied in place.
     */
    private final void onFileEventNotRunning(FileEvent event) {
        final DirectoryListing listing = cache.getIfPresent(event.getContainingDirectoryPath());
        if (listing == null) {
            return;
        }
        final FileEventType type = FileEventType.get(event);
        // Event names that FileEventType does not recognise are ignored, leaving the cached
        // listing as it is.
        if (type == FileEventType.NONE) {
            return;
        }
        listing.update(DirectoryListingChanges.forSingleEvent(event));
    }

    /**
     * The cached children of one directory. Changes replace the whole list instead of editing it,
     * so a stream already handed out keeps its snapshot.
     */
    private static final class DirectoryListing {
        private final String directoryUrlPath;
        private ImmutableList<WebdavResourceFileData> children;

        public static final DirectoryListing createInstance(String directoryUrlPath,
                List<? extends WebdavResource> rawResources) {
            ImmutableList.Builder<WebdavResourceFileData> children = ImmutableList.builder();
            for (WebdavResource resource : rawResources) {
                children.add(WebdavResourceFileData.createInstance(resource));
            }
            return new DirectoryListing(directoryUrlPath, children.build());
        }

        DirectoryListing(String directoryUrlPath, ImmutableList<WebdavResourceFileData> children) {
            this.directoryUrlPath = directoryUrlPath;
            this.children = children;
        }

        /**
         * Synchronized with getChildren, so readers see either the list before or after a change
         * set, never a partial one.
         */
        public final synchronized void update(DirectoryListingChanges changes) {
            this.children = changes.apply(this.directoryUrlPath, this.children);
        }

        /**
         * Placeholders whose fetch fails come back as null and are filtered out, so files that
         * cannot yet be loaded are left out of the result.
         */
        public final Stream<CachedWebdavResourceData> getAll() {
            return getChildren()
                    .stream()
                    .map(WebdavResourceFileData::toPublishedData)
                    .filter(Objects::nonNull);
        }

        private final synchronized ImmutableList<WebdavResourceFileData> getChildren() {
            return children;
        }
    }

    private static final class DirectoryListingRetrievalOperations {
        /**
         * Register and remove take the write lock; event routing takes the read lock and keeps it
         * while the event is queued or applied. An event therefore sees a directory either as
         * loading or not, never in between.
         */
        private final ReadWriteLock runningLock = new ReentrantReadWriteLock();
        private final Map<String, DirectoryListingRetrievalOperation> running = new HashMap<>();

        public final void register(DirectoryListingRetrievalOperation operation) {
            final Lock lock = runningLock.writeLock();
            lock.lock();
            try {
                running.put(operation.getDirectoryPath(), operation);
            } finally {
                lock.unlock();
            }
        }

        public final void onCompleted(DirectoryListingRetrievalOperation operation) {
            operation.getDirectoryPath();
            final Lock lock = runningLock.writeLock();
            lock.lock();
            try {
                running.remove(operation.getDirectoryPath());
            } finally {
                lock.unlock();
            }
        }

        /**
         * Queues the event on the operation fetching its directory, if any; otherwise hands it to
         * onNotRunning while the read lock is still held.
         */
        public final void enqueueChange(FileEvent event, Consumer<FileEvent> onNotRunning) {
            String directoryPath = event.getContainingDirectoryPath();
            final Lock lock = runningLock.readLock();
            lock.lock();
            try {
                DirectoryListingRetrievalOperation operation = running.get(directoryPath);
                if (operation == null) {
                    onNotRunning.accept(event);
                } else {
                    operation.getWaitingChanges().enqueue(event);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Example: moving /a/x.txt to /b/y.txt becomes a delete of x.txt routed by /a/ and a
         * create of y.txt routed by /b/. Both halves are routed under the same lock hold, so a
         * registration cannot slip between them.
         */
        public final void enqueueChange(FileMoveEvent event, Consumer<FileEvent> onNotRunning) {
            final FileEvent delete = new FileEvent("file_delete", event.getSourceFilePath(), event.getAuthor(),
                    event.getFileDate());
            final FileEvent add = new FileEvent("file_create", event.getDestinationFilePath(), event.getAuthor(),
                    event.getFileDate());
            final Lock lock = runningLock.readLock();
            lock.lock();
            try {
                DirectoryListingRetrievalOperation operation = running.get(delete.getContainingDirectoryPath());
                if (operation == null) {
                    onNotRunning.accept(delete);
                } else {
                    operation.getWaitingChanges().enqueue(delete);
                }
                operation = running.get(add.getContainingDirectoryPath());
                if (operation == null) {
                    onNotRunning.accept(add);
                } else {
                    operation.getWaitingChanges().enqueue(add);
                }
            } finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * A batch of file events for one directory, grouped by file name and applied once to a
     * children list.
     */
    private static final class DirectoryListingChanges {
        public static final DirectoryListingChanges forSingleEvent(FileEvent event) {
            DirectoryListingChanges changes = new DirectoryListingChanges();
            changes.enqueue(event);
            return changes;
        }
        
        /**
         * Several events for one name are reduced to a single effect by
         * FileEventType.getEffectiveType when applied.
         */
        private final Map<String, List<FileEvent>> queued = new HashMap<>();
        private static final Comparator<WebdavResourceFileData> CHRON_EVENTS = Comparator
                .comparing(WebdavResourceFileData::getFilename);
        /**
         * Set by apply; any enqueue after that throws IllegalStateException.
         */
        private boolean applied = false;

        public final synchronized void enqueue(FileEvent event) {
            if (applied)
                throw new IllegalStateException();
            queued
                    .computeIfAbsent(event.getFileName(), k -> new ArrayList<>(1))
                    .add(event);
        }

        public final synchronized boolean isEmpty() {
            return queued.isEmpty();
        }

        public final synchronized ImmutableList<WebdavResourceFileData> apply(String directoryUrlPath,
                ImmutableList<WebdavResourceFileData> children) {
            {
                Set<String> added = new HashSet<>();
                Set<String> updated = new HashSet<>();
                Set<String> deleted = new HashSet<>();
                // Each name is reduced to one effect. Names whose events cancel out (NONE) fall to
                // the default branch and change nothing.
                for (Map.Entry<String, List<FileEvent>> e : queued.entrySet()) {
                    switch (FileEventType.getEffectiveType(e.getValue())) {
                        case ADDED:
                            added.add(e.getKey());
                            break;
                        case UPDATED:
                            updated.add(e.getKey());
                            break;
                        case DELETED:
                            deleted.add(e.getKey());
                            break;
                        default:
                    }
                }

                // The capacity is only a hint. If deletes name files that are not in the list it
                // would go negative, so it is kept at zero or more.
                List<WebdavResourceFileData> newChildren = new ArrayList<>(Math.max(0, children.size() + added.size()
                        - deleted
                                .size()));

                // Example: children [a, b], deleted {b}, added {a, c}. Here a is kept and expired,
                // since removing it from added returns true, and b is dropped. Then c is appended
                // as a placeholder, giving [a, c] with capacity 2+2-1=3.
                for (WebdavResourceFileData file : children) {
                    String fileName = file.getFilename();
                    if (!deleted.contains(fileName)) {
                        newChildren.add(file);
                        // An existing file reported as added (say, deleted then created again) is
                        // expired instead of duplicated, and removing it from added stops a
                        // placeholder being made for it.
                        if (updated.contains(fileName) || added.remove(fileName)) {
                            file.expire();
                        }
                    }
                }
                // Names still in added are not in the list; they become placeholders with paths
                // built from directoryUrlPath.
                if (!added.isEmpty()) {
                    newChildren.addAll(WebdavResourceFileData.getAddedInstances(directoryUrlPath, added));
                }
                // Marks the batch as used, so it cannot be extended and applied a second time.
                applied = true;
                return ImmutableList.copyOf(newChildren);
            }

        }
    }

    /**
     * The net effect of file events on one name in a listing; NONE means no change.
     */
    private enum FileEventType {
        ADDED,
        UPDATED,
        DELETED,
        NONE;

        /**
         * Orders a name's events by file date before they are folded into one effect.
         */
        private static final Comparator<FileEvent> CHRON_EVENTS = Comparator.comparing(FileEvent::getFileDate);

        public static final FileEventType get(FileEvent event) {
            return get(event, NONE);
        }

        /**
         * Maps the journal's event names to effects; unknown names are logged as warnings and
         * yield defaultValue.
         */
        public static final FileEventType get(FileEvent event, FileEventType defaultValue) {
            Objects.requireNonNull(event, "FileEvent");
            switch (event.getEvent()) {
                case "file_delete":
                    return DELETED;
                case "file_edit":
                case "file_status_change":
                    return UPDATED;
                case "file_create":
                case "directory_create":
                    return ADDED;
                default:
                    Debug.logWarning(Debug.webdav, new IllegalArgumentException(event.getEvent()),
                            "Unknown event type");
                    return defaultValue;
            }
        }

        /**
         * Folds a name's events in date order. Examples: create then delete gives NONE; edit then
         * delete gives DELETED; delete then create gives ADDED; create then edit stays ADDED.
         */
        public static final FileEventType getEffectiveType(List<FileEvent> events) {
            if (events.size() == 1) {
                return get(events.getFirst());
            }
            // Sorts the caller's list in place; List.sort is stable, so events with equal dates
            // keep their queued order.
            events.sort(CHRON_EVENTS);
            final Iterator<FileEvent> iter = events.iterator();
            FileEventType type = get(iter.next());
            while (iter.hasNext()) {
                type = getEffectiveType(type, get(iter.next()));
            }
            return type;
        }

        /**
         * An unrecognised next event leaves the current effect. ADDED stays ADDED unless deleted,
         * which cancels it to NONE. UPDATED becomes DELETED on a delete and otherwise stays
         * UPDATED.
         */
        public static final FileEventType getEffectiveType(FileEventType currentEffectiveType, FileEventType nextType) {
            if (nextType == NONE) {
                return currentEffectiveType;
            }
            switch (currentEffectiveType) {
                case ADDED:
                    if (nextType == DELETED) {
                        return NONE;
                    }
                    return ADDED;
                case UPDATED:
                    if (nextType == DELETED) {
                        return DELETED;
                    } else if (nextType == ADDED) {
                        return UPDATED;
                    } else {
                        return UPDATED;
                    }
                // From DELETED or NONE, the next event's effect replaces the current one.
                default:
                    return nextType;
            }
        }
    }
    
    /**
     * One child of a cached listing, holding the WebDAV properties published to callers; state
     * decides whether the data must be fetched again first.
     */
    private static final class WebdavResourceFileData {
        /**
         * READY holds fetched data; PLACE_HOLDER has only a path and name; EXPIRED holds data
         * known to be stale.
         */
        private static enum State {
            READY,
            PLACE_HOLDER,
            EXPIRED
        }

        public static final WebdavResourceFileData createInstance(WebdavResource resource) {
            // The raw URI path is URL-decoded so the file name matches the decoded names carried
            // by file events.
            final String filePath = UrlUtil.getUrlDecoded(String.valueOf(resource.getURI().getRawPath()));
            final String fileName = AbstractWebdavResourceWrapper.getFileNameFromURLPath(filePath);
            return new WebdavResourceFileData(State.READY,
                    filePath,
                    fileName,
                    resource.isCollection(),
                    resource.getGetContentType(),
                    resource.getGetLastModified(),
                    resource.getGetContentLength(),
                    ImmutableMap.copyOf(resource.getProperties()),
                    resource.getLockDiscovery(),
                    Integer.MIN_VALUE);
        }

        /**
         * Builds entries for files known only from events. They are not collections, have sentinel
         * sizes and dates, and null properties, all overwritten when a fetch succeeds.
         */
        public static final List<WebdavResourceFileData> getAddedInstances(String directoryPath,
                Set<String> addedFileNames) {
            List<WebdavResourceFileData> results = new ArrayList<>(addedFileNames.size());
            for (String fileName : addedFileNames) {
                results.add(new WebdavResourceFileData(
                        State.PLACE_HOLDER,
                        directoryPath + fileName,
                        fileName,
                        false,
                        null,
                        Long.MIN_VALUE,
                        Long.MIN_VALUE,
                        null,
                        null,
                        Integer.MIN_VALUE));
            }
            return results;
        }

        private State state;
        private final String filePath;
        private final String fileName;
        private boolean isCollection;
        private String contentType;
        private long lastModified;
        private long contentLength;
        private ImmutableMap<String, String> properties;
        private LockDiscoveryProperty lockDiscovery;
        private int version;

        public WebdavResourceFileData(State initialState, String filePath, String fileName, boolean isCollection,
                String contentType, long lastModified, long contentLength, ImmutableMap<String, String> properties,
                LockDiscoveryProperty lockDiscovery, int version) {
            this.state = initialState;
            this.filePath = filePath;
            this.fileName = fileName;
            this.isCollection = isCollection;
            this.contentType = contentType;
            this.lastModified = lastModified;
            this.contentLength = contentLength;
            this.properties = properties;
            this.lockDiscovery = lockDiscovery;
            this.version = version;
        }

        public final String getFilename() {
            return this.fileName;
        }

        /**
         * Only marks the entry; the fetch happens when it is next published.
         */
        public final synchronized void expire() {
            this.state = State.EXPIRED;
        }

        /**
         * A placeholder is published only after a successful fetch, otherwise it returns null. An
         * expired entry tries a fetch and falls back to its stale data if the fetch fails.
         * Synchronized, so concurrent readers do not fetch the same entry twice at once.
         */
        public final synchronized CachedWebdavResourceData toPublishedData() {
            if (state == State.PLACE_HOLDER) {
                if (!tryToUpdate()) {
                    return null;
                }
            }
            if (state == State.EXPIRED) {
                boolean result = tryToUpdate();
                if (!result) {
                    Debug.webdav.println("Temporarily using out-dated version of resource at ", filePath);
                }
            }
            return new CachedWebdavResourceData(
                    this.filePath,
                    this.isCollection,
                    this.contentType,
                    this.lastModified,
                    this.contentLength,
                    this.properties,
                    this.lockDiscovery,
                    this.version);
        }

        /**
         * Runs an Updater through the super-user task service and reads its result as soon as
         * runTask returns. A null result counts as failure and leaves the entry's data and state
         * as they were.
         */
        private final boolean tryToUpdate() {
            final Updater updater = new Updater(this.filePath);
            SuperUserTaskService.getInstance().runTask(updater);
            final WebdavResourceFileData other = updater.getResult();
            if (other == null) {
                return false;
            }
            this.isCollection = other.isCollection;
            this.contentType = other.contentType;
            this.lastModified = other.lastModified;
            this.contentLength = other.contentLength;
            this.properties = other.properties;
            this.lockDiscovery = other.lockDiscovery;
            this.version = other.version;
            // Only a successful fetch returns the entry to READY.
            this.state = State.READY;
            return true;
        }

    }

    /**
     * Task that loads one file's WebdavResource by path and keeps it as fresh entry data; result
     * stays null on any failure.
     */
    private static final class Updater implements RequestTask {
        private final String filePath;
        private WebdavResourceFileData result;

        private Updater(String urlPath) {
            this.filePath = urlPath;
        }

        @Override
        public final void execute(Context context) {
            // Counts attempts for the log messages: 1 after the first load, 2 if a retry was
            // needed.
            int tries = 0;
            WebdavResource resource;
            try {
                resource = SlideChildrenCache.getResource((Context_) context,
                        this.filePath); // tries to load the file
                tries++;
                if (resource == null) {
                    // try again (a little later)
                    ThreadsUtil.tryToSleep(250L);
                    tries++;
                    resource = SlideChildrenCache.getResource((Context_) context,
                            this.filePath); // tries to load the file
                }
            } catch (Exception e) {
                // Exceptions from either attempt are logged through onError and leave result null.
                onError(e);
                return;
            }
            if (resource == null) {
                Debug.logError(new FileNotFoundException(this.filePath),
                        "Could not retrieve a WebdavResource for this file (" + tries + " tries)");
                return;
            }
            if (tries > 1) {
                Debug.logWarning("Needed two tries to retrieve WebdavResource for " + this.filePath);
            }
            // result is written and read under the task's lock, so the thread that calls getResult
            // sees the finished entry.
            synchronized (this) {
                this.result = WebdavResourceFileData.createInstance(resource);
            }
        }

        @Override
        public final void onError(Exception e) {
            Debug.logError(e, "Failed to load slide file webdav resource for URL '" + this.filePath + "'");
        }

        @Override
        public final String getId() {
            return "SlideChildrenCache-update-" + this.filePath;
        }

        public final synchronized WebdavResourceFileData getResult() {
            return this.result;
        }
    }

    /**
     * Resolves url as a SlideClientFile for the given context and returns its wrapper's resource;
     * Updater treats a null return as not yet available.
     */
    private static final WebdavResource getResource(final Context_ ctx,
            final String url) {

        final SlideClientFile slideFile = SlideClientFile.createInstanceForAllowedResource(ctx, url, false, null,
                false);
        return slideFile.getResourceWrapper()
                .get();

    }

}
