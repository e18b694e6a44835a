/*
 * Keeps an in-memory cache of WebDAV directory listings, keyed by directory path with a trailing
 * slash, and keeps the cached listings in step with local file events. get() loads a directory's
 * children through the Slide client only when the listing is not cached. While that load runs, the
 * loading operation is recorded in a registry, and file events for that directory are queued on it
 * and applied once the load ends. Events for directories already cached change the listing
 * directly. Changed entries are marked expired and are reloaded on the next read.
 * createAndRegisterInstance must run before getInstance returns anything but null.
 */
package tsi.file.webdav.slide;

import com.google.common.annotations.Beta;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.event.CachesClearedEvent;
import core.traction.journal.event.FileEvent;
import core.traction.journal.event.FileEventListener;
import core.traction.journal.event.FileEventManager;
import core.traction.journal.event.FileMoveEvent;
import core.traction.server.background.SuperUserTaskService;

import java.io.IOException;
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

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * <p>
 * A cache for efficiently accessing the filesystem children of a directory (i.e. a thin server-side WebDAV client).
 *
 * <p>
 * Issues requests to the resource tree via the Slide WebDAV client and stores the resulting metadata in one entry
 * per successfully loaded directory. Consistency with the filesystem is enforced via a local event listener which
 * updates cache entries for files that changed.
 */
@Beta
public final class SlideChildrenCache {

	/**
	 * Volatile so getInstance can read it without taking the lock held by
	 * createAndRegisterInstance.
	 */
	private static volatile SlideChildrenCache instance;
	public static final SlideChildrenCache getInstance() {
		return instance;
	}

	/**
	 * A second call does nothing. Both listeners are registered before the instance is published,
	 * so no event is missed once it is visible.
	 */
	public static final synchronized void createAndRegisterInstance() {
		if (SlideChildrenCache.instance == null) {
			SlideChildrenCache newInstance = new SlideChildrenCache();
			ServerAdmin.events.register(newInstance.listener);
			FileEventManager.addFileEventListener(newInstance.fileEventListener);
			instance = newInstance;
		}
	}

	/**
	 * Metadata for one child entry. A read goes through toPublishedData, which reloads the entry
	 * when its state calls for it.
	 */
	private static final class WebdavResourceFileData {

		private static enum State {
			READY, // Non-null, in-sync object cached
			PLACE_HOLDER, // Place-holder for an added file whose data hasn't been loaded yet
			EXPIRED; // In-sync non-null object, however change recorded and object is being updated

		}

		public static final WebdavResourceFileData createInstance(WebdavResource resource) {
			// The stored path is the decoded raw URL path, and the name is taken from that path.
			String filePath = FormUtil.decodeURL(String.valueOf(resource.getHttpURL().getRawPath()));
			String fileName = AbstractWebdavResourceWrapper.getFileNameFromURLPath(filePath);
			return new WebdavResourceFileData(State.READY, filePath, fileName,
					resource.isCollection(),
					resource.getGetContentType(),
					resource.getGetLastModified(),
					resource.getGetContentLength(),
					ImmutableMap.copyOf(resource.getProperties()),
					resource.getLockDiscovery(),
					Integer.MIN_VALUE);
		}

		/**
		 * Builds PLACE_HOLDER entries for created files whose metadata has not been loaded. The
		 * path is directoryPath plus the name, so directoryPath must end with "/", which
		 * getDirectoryPath ensures. MIN_VALUE numbers and null content stand in until the first
		 * read.
		 */
		public static final List<WebdavResourceFileData> getAddedInstances(String directoryPath,
				Set<String> addedFileNames) {
			List<WebdavResourceFileData> results = new ArrayList<>(addedFileNames.size());
			for (String fileName : addedFileNames) {
				results.add(new WebdavResourceFileData(WebdavResourceFileData.State.PLACE_HOLDER, directoryPath + fileName,
						fileName,
						false, null, Long.MIN_VALUE, Long.MIN_VALUE,
						null, null, Integer.MIN_VALUE));
			}
			return results;
		}

		private final String filePath;
		private final String fileName;
		private State state;
		private boolean isCollection;
		private String contentType;
		private long lastModified;
		private long contentLength;
		private ImmutableMap<String, String> properties;
		private LockDiscoveryProperty lockDiscovery;
		private int version;

		public WebdavResourceFileData(State initialState, String filePath, String fileName,
				boolean isCollection,
				String contentType,
				long lastModified,
				long contentLength,
				ImmutableMap<String, String> properties,
				LockDiscoveryProperty lockDiscovery,
				int version) {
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
			return fileName;
		}

		/**
		 * Only flags the entry. The reload is deferred to the next toPublishedData call.
		 */
		public final synchronized void expire() {
			this.state = State.EXPIRED;
		}

		/**
		 * Synchronized so that concurrent readers of one entry do not reload it twice or see
		 * half-copied fields.
		 */
		public final synchronized CachedWebdavResourceData toPublishedData() {
			if (state == State.PLACE_HOLDER) {
				// This means it was a place holder (slide file didn't yet exist) and the later update failed
				if (!tryToUpdate()) {
					// A place-holder that cannot be loaded yields null, and
					// DirectoryListing.getAll filters it out of the stream.
					return null;
				}
			}
			if (state == State.EXPIRED) {
				boolean result = tryToUpdate();
				if (!result) {
					// A failed reload keeps the state EXPIRED, so the next read tries again while
					// this one gets the old data.
					Debug.webdav.println("Temporarily using out-dated version of resource at ", filePath);
				}
			}
			return new CachedWebdavResourceData(filePath, isCollection, contentType,
					lastModified, contentLength, properties, lockDiscovery,
					version);
		}

		/**
		 * Loads fresh metadata through an Updater run by the super-user task service, then copies
		 * every mutable field from the result. A null result counts as failure and leaves this
		 * entry unchanged.
		 */
		private final boolean tryToUpdate() {
			Updater updater = new Updater(filePath);
			SuperUserTaskService.getInstance().runTask(updater);
			WebdavResourceFileData other = updater.getResult();
			if (other == null) {
				return false;
			} else {
				// N.B. This accesses fields of a different instance
				isCollection = other.isCollection;
				contentType = other.contentType;
				lastModified = other.lastModified;
				contentLength = other.contentLength;
				properties = other.properties;
				lockDiscovery = other.lockDiscovery;
				version = other.version;
				state = State.READY;
				return true;
			}
		}
	}
	private final static WebdavResource getResource(Context_ ctx, String url) {
		// The wrapper is built through the allowed-resource path, so no permission check is made
		// here.
		return SlideClientFile.createInstanceForAllowedResource(ctx, url, null).getResourceWrapper().get();
	}
	/**
	 * Fetches the resource at one path and builds fresh entry data from it. The result stays null
	 * when nothing could be loaded.
	 */
	private static final class Updater implements RequestTask {

		private final String filePath;
		private WebdavResourceFileData result;

		private Updater(String urlPath) {
			this.filePath = urlPath;
		}

		@Override
		public final void execute(Context context) {
			WebdavResource resource;
			int tries = 0;
			try {
				resource = getResource((Context_)context, filePath);
				// tries counts fetch attempts. It is 1 after the first call and 2 if the retry
				// below runs, and the warning below relies on that.
				++tries;
				if (resource == null) {
					// A null resource is tried once more after a 250 ms pause. Two nulls in a row
					// are logged as not found.
					ThreadsUtil.tryToSleep(250L);
					++tries;
					resource = getResource((Context_)context, filePath);
				}
			} catch (Exception e) {
				onError(e);
				return;
			}
			if (resource == null) {
				Debug.logError(new FileNotFoundException(this.filePath), "Could not retrieve a WebdavResource for this file (" + tries + " tries)");
			} else {
				if (tries > 1) {
					Debug.logWarning("Needed two tries to retrieve WebdavResource for " + filePath);
				}
				// result is written and read under the Updater's lock, because getResult may be
				// called from another thread than execute.
				synchronized (this) {
					this.result = WebdavResourceFileData.createInstance(resource);
				}
			}
		}

		@Override
		public final void onError(Exception e) {
			Debug.logError(e, "Failed to load slide file webdav resource for URL '" + filePath + "'");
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
	 * The children of one directory as an immutable list. The list is replaced as a whole on
	 * update, so a reader that holds a snapshot never sees it change.
	 */
	private static final class DirectoryListing {

		public static final DirectoryListing createInstance(String directoryUrlPath, WebdavResource[] rawResources) {
			ImmutableList.Builder<WebdavResourceFileData> children = ImmutableList.builder();
			for (WebdavResource resource : rawResources) {
				children.add(WebdavResourceFileData.createInstance(resource));
			}
			return new DirectoryListing(directoryUrlPath, children.build());
		}

		private final String directoryUrlPath;
		private ImmutableList<WebdavResourceFileData> children;

		DirectoryListing(String directoryUrlPath, ImmutableList<WebdavResourceFileData> children) {
			this.directoryUrlPath = directoryUrlPath;
			this.children = children;
		}

		public final synchronized void update(DirectoryListingChanges changes) {
			// Synchronized with getChildren, so a reader gets either the old list or the new one.
			this.children = changes.apply(this.directoryUrlPath, this.children);
		}

		/**
		 * The stream is lazy. Entries are reloaded in toPublishedData only when the caller
		 * consumes the stream, and entries that cannot be loaded are dropped.
		 */
		public final Stream<CachedWebdavResourceData> getAll() {
			return getChildren()
					.stream()
					.map(WebdavResourceFileData::toPublishedData)
					.filter(Objects::nonNull);
		}

		private final synchronized ImmutableList<WebdavResourceFileData> getChildren() {
			return this.children;
		}
	}

	/**
	 * Classifies file events and folds a sequence of events on one name into a single net effect.
	 */
	private enum FileEventType {
		ADDED, UPDATED, DELETED, NONE;

		private static final Comparator<FileEvent> CHRON_EVENTS;
		static {
			CHRON_EVENTS = Comparator.comparing(FileEvent::getFileDate);
		}

		public static final FileEventType get(FileEvent event) {
			return get(event, FileEventType.NONE);
		}

		/**
		 * Maps the event string to a type. An unknown string is logged as a warning and yields
		 * defaultValue.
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
					Debug.logWarning(Debug.webdav, new IllegalArgumentException(event.getEvent()), "Unknown event type");
					return defaultValue;
			}
		}

		/**
		 * A single event is classified directly. Several events are sorted by file date, which
		 * reorders the caller's list, and are then folded in order.
		 */
		public static final FileEventType getEffectiveType(List<FileEvent> events) {
			if (events.size() == 1) {
				return get(events.get(0));
			} else {
				// Slow path
				events.sort(CHRON_EVENTS);
				Iterator<FileEvent> iter = events.iterator();
				FileEventType type = get(iter.next());
				while (iter.hasNext()) {
					type = getEffectiveType(type, get(iter.next()));
				}
				return type;
			}
		}
		/**
		 * Net effect of two events in a row. For example, create then delete gives NONE, delete
		 * then create gives ADDED, and update then create stays UPDATED. A NONE next event leaves
		 * the current effect unchanged.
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
					}
					return UPDATED;
				default:
					// Case of NONE or DELETED: the next event determines the effect
					return nextType;
			}
		}
	}

	/**
	 * Collects events by file name and applies their net effect to a child list once. After apply,
	 * enqueue throws IllegalStateException.
	 */
	private static final class DirectoryListingChanges {

		public static final DirectoryListingChanges forSingleEvent(FileEvent event) {
			DirectoryListingChanges changes = new DirectoryListingChanges();
			changes.enqueue(event);
			return changes;
		}

		private final Map<String, List<FileEvent>> queued = new HashMap<>();
		private final static Comparator<WebdavResourceFileData> CHRON_EVENTS = Comparator.comparing(WebdavResourceFileData::getFilename);
		private boolean applied = false;

		public final synchronized void enqueue(FileEvent event) {
			if (applied) {
				throw new IllegalStateException();
			}
			queued.computeIfAbsent(event.getFileName(), (k) -> { return new ArrayList<>(1);}).add(event);
		}

		public final synchronized boolean isEmpty() {
			return queued.isEmpty();
		}

		/**
		 * Worked example: children a, b, c with a deleted, b edited and d created gives b
		 * (expired), c, then a place-holder for d. Names whose events cancel out, such as create
		 * then delete, leave the list as it was.
		 */
		public final synchronized ImmutableList<WebdavResourceFileData> apply(String directoryUrlPath, ImmutableList<WebdavResourceFileData> children) {
			// Process all queued additions, updates and deletions

			Set<String> added = new HashSet<>();
			Set<String> updated = new HashSet<>();
			Set<String> deleted = new HashSet<>();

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
						break;
				}
			}
			List<WebdavResourceFileData> newChildren = new ArrayList<>(children.size() + added.size() - deleted.size());
			for (Iterator<WebdavResourceFileData> iterator = children.iterator(); iterator.hasNext();) {
				WebdavResourceFileData file = iterator.next();
				String fileName = file.getFilename();
				if (!deleted.contains(fileName)) {
					newChildren.add(file);
					// added.remove takes created names that are already listed out of the set, so
					// only new names get place-holders below.
					if (updated.contains(fileName) || added.remove(fileName)) {
						file.expire();
					}
				}
			}
			// Added names that are already listed were expired above; the remaining ones are
			// appended.
			if (!added.isEmpty()) {
				newChildren.addAll(WebdavResourceFileData.getAddedInstances(directoryUrlPath, added));
			}
			this.applied = true;
			return ImmutableList.copyOf(newChildren);
		}
	}

	/**
	 * Registry of directory loads in progress, keyed by directory path. The write lock guards
	 * register and remove. The read lock guards lookups, so several events can be routed at once,
	 * and each queue synchronizes its own enqueue.
	 */
	private static final class DirectoryListingRetrievalOperations {

		private final ReadWriteLock runningLock = new ReentrantReadWriteLock();
		private final Map<String, DirectoryListingRetrievalOperation> running = new HashMap<>();

		public final void register(DirectoryListingRetrievalOperation operation) {
			Lock lock = runningLock.writeLock();
			lock.lock();
			try {
				this.running.put(operation.getDirectoryPath(), operation);
			} finally {
				lock.unlock();
			}
		}

		public final void onCompleted(DirectoryListingRetrievalOperation operation) {
			operation.getDirectoryPath();
			Lock lock = runningLock.writeLock();
			lock.lock();
			try {
				this.running.remove(operation.getDirectoryPath());
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Routes the event to the queue of a running load for its directory. If no load is
		 * running, it hands the event to onNotRunning. The read lock keeps the operation
		 * registered while the event is queued.
		 */
		public final void enqueueChange(FileEvent event, Consumer<FileEvent> onNotRunning) {
			String directoryPath = event.getContainingDirectoryPath();
			Lock lock = runningLock.readLock();
			lock.lock();
			try {
				DirectoryListingRetrievalOperation operation = this.running.get(directoryPath);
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
		 * A move becomes a delete in the source directory and a create in the destination, both
		 * with the move's date. Each is routed on its own under one read lock.
		 */
		public final void enqueueChange(FileMoveEvent event, Consumer<FileEvent> onNotRunning) {
			FileEvent delete = new FileEvent("file_delete", event.getSourceFilePath(), event.getAuthor(), event.getFileDate());
			FileEvent add = new FileEvent("file_create", event.getDestinationFilePath(), event.getAuthor(), event.getFileDate());
			Lock lock = runningLock.readLock();
			lock.lock();
			try {
				DirectoryListingRetrievalOperation operation = this.running.get(delete.getContainingDirectoryPath());
				if (operation == null) {
					onNotRunning.accept(delete);
				} else {
					operation.getWaitingChanges().enqueue(delete);
				}

				operation = this.running.get(add.getContainingDirectoryPath());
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
	 * One attempt to fill the cache for a directory, used as the Guava loader and closed by get().
	 * call runs only when the cache has no entry for the path.
	 */
	private final class DirectoryListingRetrievalOperation implements AutoCloseable, Callable<DirectoryListing> {

		private final ExistentWebdavResourceWrapper resourceWrapper;
		private final DirectoryListingChanges waitingChanges;
		private DirectoryListing result;

		private DirectoryListingRetrievalOperation(ExistentWebdavResourceWrapper resourceWrapper) {
			this.waitingChanges = new DirectoryListingChanges();
			this.result = null;
			this.resourceWrapper = resourceWrapper;
		}

		@Override
		public final boolean equals(final Object other) {
			if (!(other instanceof DirectoryListingRetrievalOperation)) {
				return false;
			}

			return Objects.equals(this.resourceWrapper.get(), ((DirectoryListingRetrievalOperation) other).resourceWrapper.get());
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.resourceWrapper);
		}

		@Override
		public final DirectoryListing call() throws IOException {
			// Registered before the listing request, so events that arrive during the request are
			// queued here instead of being lost.
			operationsRegistry.register(this);
			try {
				WebdavResource[] resources = getChildResources(resourceWrapper.get());
				this.result = DirectoryListing.createInstance(getDirectoryPath(), resources);
			} catch (IOException | RuntimeException e) {
				// On failure the operation leaves the registry, because close will skip cleanup
				// while result is null. The exception is rethrown so the cache stores nothing.
				onAfterFill(this);
				throw e;
			}
			return result;
		}

		/**
		 * Adds a trailing slash so that "/db/docs" and "/db/docs/" give one key, "/db/docs/", for
		 * both the cache and the registry.
		 */
		public final String getDirectoryPath() {
			String path = this.resourceWrapper.getPath();
			if (!path.endsWith("/")) {
				return path + "/";
			} else {
				return path;
			}
		}

		public final DirectoryListingChanges getWaitingChanges() {
			return waitingChanges;
		}

		@Override
		public final void close()  {
			if (result != null) {
				applyChanges(result);
				onAfterFill(this);
			}
		}

		private final void applyChanges(DirectoryListing result) {
			if (!this.waitingChanges.isEmpty()) {
				result.update(this.waitingChanges);
			}
		}
	}

	/**
	 * The timer stops in finally, so failed listing requests are measured too.
	 */
	public static final WebdavResource[] getChildResources(WebdavResource resource) throws IOException {
		// Timed for metrics
		Timer timer = Meter.webdavRequestListResources.getTimer();
		timer.start();
		try {
			return resource.listWebdavResources();
		} finally {
			timer.stop();
		}
	}

	private final DirectoryListingRetrievalOperations operationsRegistry = new DirectoryListingRetrievalOperations();
	private final Cache<String, DirectoryListing> cache;

	/**
	 * Event-bus subscriber. A GENERAL clear drops all listings. A GC clear only runs the cache's
	 * pending maintenance.
	 */
	private final Object listener = new Object() {

		@Subscribe
		public final void onClearCaches(CachesClearedEvent event) {
			Set<CacheType> types = event.getTypes();
			if (types.contains(CacheType.GENERAL)) {
				SlideChildrenCache.this.cache.invalidateAll();
			} else if (types.contains(CacheType.GC)) {
				SlideChildrenCache.this.cache.cleanUp();
			}
		}
	};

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

	private SlideChildrenCache() {
		// Soft values let the garbage collector drop listings under memory pressure, and the next
		// get() then reloads them.
		this.cache = CacheBuilder.newBuilder()
				.concurrencyLevel(5)
				.softValues()
				.build();
	}

	public final Stream<CachedWebdavResourceData> get(ExistentWebdavResourceWrapper wrapper) throws IOException {
		DirectoryListing listing;
		// try-with-resources ensures that close runs after the cache lookup, which applies the
		// changes queued during a fresh load.
		try (DirectoryListingRetrievalOperation operation = new DirectoryListingRetrievalOperation(wrapper)) {
			listing = getImpl(operation);
		}
		return listing.getAll();
	}

	private final DirectoryListing getImpl(DirectoryListingRetrievalOperation operation) throws IOException {
		try {
			// The cache runs the operation only on a miss, and concurrent callers for the same
			// path wait for that one load. A loader failure comes back as ExecutionException. An
			// IOException cause is rethrown as it is, and any other cause is wrapped in
			// TractionRuntimeException.
			return cache.get(operation.getDirectoryPath(), operation);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException)cause;
			} else {
				throw TractionRuntimeException.fromException(cause);
			}
		}
	}

	private final void onAfterFill(DirectoryListingRetrievalOperation operation) {
		this.operationsRegistry.onCompleted(operation);
	}

	private final void onFileEvent(FileEvent event) {
		this.operationsRegistry.enqueueChange(event, this::onFileEventNotRunning);
	}

	private final void onFileEventNotRunning(FileEvent event) {
		// Only a listing already cached is changed. An uncached directory will be loaded fresh
		// later anyway.
		DirectoryListing listing = cache.getIfPresent(event.getContainingDirectoryPath());
		if (listing == null) {
			return; // Nothing to do as hasn't been filled
		}
		FileEventType type = FileEventType.get(event);
		if (type == FileEventType.NONE) {
			// An unknown event type has already been logged by FileEventType.get and cannot be
			// applied.
			return; // There's no way to update the cached file data from this
		}
		listing.update(DirectoryListingChanges.forSingleEvent(event));
	}

	private final void onFileMove(FileMoveEvent event) {
		// Moves go through the same routing as single events, split into a delete and a create by
		// the registry.
		this.operationsRegistry.enqueueChange(event, this::onFileEventNotRunning);
	}
}
