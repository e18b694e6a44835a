package tsi.file;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import tsi.admin.ServerAdmin;

/**
 * {@link PersistentQueueManager} implementation that serializes
 * queues to disk.
 * Concurrent access is managed by a single lock.
 * Operates using a shared directory of queue files under
 * the system's settings storage.
 */
public final class FilePersistentQueueManager implements PersistentQueueManager {
	/**
	 * Resolved through the system file mapping, not relative to the working directory.
	 */
	private static final String SHARED_QUEUES_DIRECTORY_PATH = "settings/queues";
	
	private static final File getSharedQueuesDirectory() {
		return Engine.config.getMappedSystemFile(SHARED_QUEUES_DIRECTORY_PATH);
	}
	
	/**
	 * Initializes persistent CJournal queue directories
	 * (and the {@link FilePersistentQueueManager#getDefaultInstance() default instance}).
	 * Should be called prior to use of {@link FilePersistentQueueManager#getDefaultInstance()}.
	 * @throws CannotInitializeException on storage failure
	 */
	public static final void init() throws CannotInitializeException {
		// Creates the directory before the singleton so the first queue save has a place to write.
		JavaFileUtil.checkAndCreateDir(getSharedQueuesDirectory().getPath(), null, CannotInitializeException.class);
		
		// Instantiate the singleton
		getDefaultInstance();
	}
	
	/**
	 * Obtains the default queue manager to use.
	 * This is a singleton instance, created on first use.
	 */
	public static final FilePersistentQueueManager getDefaultInstance() {
		// Double-checked locking
		FilePersistentQueueManager instance = DEFAULT_INSTANCE;
		// The volatile read avoids taking the class lock once the instance exists.
		if (instance == null) {
			synchronized (FilePersistentQueueManager.class) {
				// Re-read inside the lock because another thread may have created the instance
				// while this one waited.
				instance = DEFAULT_INSTANCE;
				if (instance == null) {
					DEFAULT_INSTANCE = instance = new FilePersistentQueueManager(getSharedQueuesDirectory()); 
				}
			}
		}
		
		// Return our singleton instance
		return instance;
	}

	/**
	 * The default queue manager.
	 * Must remain static non-final volatile so it can be safely double-checked synchronized.
	 */
	private static volatile FilePersistentQueueManager DEFAULT_INSTANCE; 
	
	private final File           directory;
	/**
	 * Entries are typed only by queue name; a later get with a different element class gets the
	 * same unchecked queue.
	 */
	private final ConcurrentHashMap<String, ConcurrentLinkedQueue<?>> cachedQueues;
	
	private FilePersistentQueueManager(File directory) {
		this.directory = directory;
		
		// Create our In-memory Map of cached queues.
		this.cachedQueues = new ConcurrentHashMap<>();
	}

	@Override
	public final synchronized <E> Queue<E> get(Class<E> clazz, String queueName) {
		// Returns null when the queue is neither cached nor on disk, or failed to load.
		return loadFromCacheOrDisk(clazz, queueName);
	}
	
	@Override
	public final synchronized <E> Queue<E> getOrCreate(Class<E> clazz, String queueName) {
		// A new queue is cached but not written to disk until save is called.
		return loadFromCacheOrDiskOrCreateAndSaveToDisk(clazz, queueName);
	}
	
	@Override
	public final synchronized <E> void save(Queue<E> queue, String queueName) {
		// Timing is recorded even when the write fails, because exit runs in finally.
		final long time = Stats.queueSave.enter();
		try {
			// Immediately write to file on disk.
			saveQueueToDisk(queue, queueName);
		} finally {
			Stats.queueSave.exit(time);
		}
	}

	/**
	 * Removes the existing queue of the specified queue name,
	 * if such a queue exists.
	 * @param queueName the queue name of the queue to remove; cannot be or contain a directory path, etc.
	 */
	public final synchronized void remove(String queueName) {
		final long time = Stats.queueRemove.enter();
		try {
			removeFromCacheAndDisk(queueName);
		} finally {
			Stats.queueRemove.exit(time);
		}
	}
	
	// ************************************************************************
	// Implementation
	
	/** Gets from in memory cache or (if it exists on disk) loads (and caches) from disk. */
	@SuppressWarnings("unchecked")
	private final <E> ConcurrentLinkedQueue<E> loadFromCacheOrDisk(Class<E> clazz, String queueName) {
		// Get if it is already in the cache.
		ConcurrentLinkedQueue<E> fromCache = (ConcurrentLinkedQueue<E>) cachedQueues.get(queueName);
		// The cast is unchecked; the cached element type is whatever the first loader or creator
		// used.
		if (fromCache != null) return fromCache;
		
		// See if it exists on disk; load and cache if so.
		return loadFromDisk(clazz, queueName);
	}
	
	/** Gets from in memory cache or (if it exists on disk) loads (and caches) from disk
	 * or (if still doesn't exist) creates and caches a new queue. */
	private final <E> ConcurrentLinkedQueue<E> loadFromCacheOrDiskOrCreateAndSaveToDisk(Class<E> clazz, String queueName) {
		// Attempt to find any existing queue.
		ConcurrentLinkedQueue<E> fromDisk = loadFromCacheOrDisk(clazz, queueName);
		if (fromDisk != null) return fromDisk;
		
		// Create a new cached queue.
		return getNewCached(clazz, queueName);
	}
	
	/** Load the specified queue from disk if it exists. */
	private final <E> ConcurrentLinkedQueue<E> loadFromDisk(Class<E> clazz, String queueName) {
		// Does it exist and do we have access?
		File queueFile = getFile(queueName);
		// A file that cannot be checked because of a SecurityException is treated like a missing
		// one.
		if (doesNotExistOrNotAllowedToRead(queueFile)) return null;
		
		// Load the existing queue file from disk.
		final long time = Stats.queueLoad.enter();
		try {
			return loadFromDisk(queueName, queueFile);
		} finally {
			Stats.queueLoad.exit(time);
		}
	}
	
	/** Load the queue from disk. */
	@SuppressWarnings("unchecked")
	private final <E> ConcurrentLinkedQueue<E> loadFromDisk(String queueName, File queueFile) {
		try (ObjectInputStream in = getObjectInputStream(queueFile)) {
			ConcurrentLinkedQueue<E> loaded = (ConcurrentLinkedQueue<E>) in.readObject();
			
			// A null object read from the file is returned but not cached, so the next call
			// rereads the file.
			if (loaded == null) {
				// Queue file may have been empty.
				Debug.queues.println("Read (empty) ", queueName, " queue from file ", queueFile);
			} else {
				Debug.queues.println("Read ", queueName, " queue from file ", queueFile);
				// Add to cache.
				cachedQueues.put(queueName, loaded);
			}
			
			return loaded;
		} catch (Exception e) { // IOException, ClassNotFoundException, SecurityException, etc.
			Debug.logError(e, "Unable to load " + queueName + " queue from file " + queueFile);
			return null;
		}
	}
	
	private final ObjectInputStream getObjectInputStream(File queueFile) throws IOException {
		InputStream fileInput = JavaFileUtil.getBufferedInputStream(queueFile);
		try {
			return new ObjectInputStream(fileInput);
		}
		catch (IOException | RuntimeException | Error e) {
			// Closes the underlying stream when the header read fails, because try-with-resources
			// never receives the object stream to close.
			IOUtil.close(fileInput);
			throw e;
		}
	}

	/** Save the queue to disk. */
	private final <E> void saveQueueToDisk(Queue<E> queue, String queueName) {
		File queueFile = getFile(queueName);
		try (ObjectOutputStream out = getObjectOutputStream(queueFile)) {
			// The whole queue is written as one serialized object, replacing the file contents on
			// every save.
			out.writeObject(queue);
			out.flush();
			
			// Report the save.
			Debug.queues.println("Persisted ", queueName, " queue to file ", queueFile);
		}
		catch (IOException | SecurityException e) {
			Debug.logError(e, "Unable to save " + queueName + " queue to file " + queueFile);
			throw new IllegalStateException("Unable to save " + queueName + " queue to file " + queueFile, e);
		}
	}
	
	private final ObjectOutputStream getObjectOutputStream(File queueFile) throws IOException {
		OutputStream fileOutput = JavaFileUtil.getBufferedOutputStream(queueFile);
		try {
			return new ObjectOutputStream(fileOutput);
		}
		catch (IOException | RuntimeException | Error e) {
			// Closes the file stream if writing the stream header fails, since the caller never
			// gets a stream to close.
			IOUtil.close(fileOutput);
			throw e;
		}
	}
	
	/** Removes the queue from our cache and disk. */
	private final void removeFromCacheAndDisk(String queueName) {
		// Remove the queue from the local cache
		cachedQueues.remove(queueName);
		
		// Delete the file where it was stored.
		File queueFile = getFile(queueName);
		if (queueFile.exists()) {
			// A file that cannot be deleted now is scheduled for deletion on exit.
			JavaFileUtil.deleteOrDeleteOnExit(queueFile);
			Debug.queues.println("Removed ", queueName, " queue from disk (", queueFile, ")");
		}
	}

	private final boolean doesNotExistOrNotAllowedToRead(File queueFile) {
		try {
			// Only existence is checked; an unreadable file still fails later and is handled by
			// the load path.
			return !queueFile.exists();
		} catch (SecurityException e) {
			Debug.queues.printStackTrace(e);
			return true;
		}
	}
	
	private <E> ConcurrentLinkedQueue<E> getNewCached(@SuppressWarnings("unused") Class<E> clazz, String queueName) {
		ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<E>();
		// Replaces any cached entry with this name; callers reach this only after the lookup found
		// nothing.
		cachedQueues.put(queueName, queue);
		return queue;
	}
	
	private final File getFile(String queueName) {
		return new File(directory, getFileName(queueName));
	}
	
	private final String getFileName(String queueName) {
		// The current journal's name prefixes the file, so each journal keeps separate queue files
		// in the shared directory. Queue name "mail" in journal "a" maps to "a-mail.queue".
		return ServerAdmin.getDbList().getCurrent().getJournalConfig().getName()+"-"+queueName+".queue";
	}
}
